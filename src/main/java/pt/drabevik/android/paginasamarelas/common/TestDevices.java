package pt.drabevik.android.paginasamarelas.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TestDevices {

	/** Compares device's mac address with allowed devices
	 * @param testDevicesFile file with allowed devices mac address
	 * @param currentActivity activity from which the method is called
	 * @return true if device is allowed or has no mac address, false otherwise
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isAllowed(InputStream testDevicesFile, SherlockActivity currentActivity){
        WifiManager wifiMan = (WifiManager) currentActivity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddress = wifiInf.getMacAddress();
        if(macAddress!=null)
        {
        	// Each line of the file is expected to hold one lowercase MAC address with nothing
        	// else on the line.
        	BufferedReader br = new BufferedReader(new InputStreamReader(testDevicesFile));
			try {
				String line;
				do
				{
					line = br.readLine();
					if (line == null)
						return false;
				}while(!line.equals(macAddress.toLowerCase()));
		        
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			catch (NullPointerException e)
			{
				//Device not allowed
				return false;
			}
			// Reached only when a line matched the device address.
			return true;
		}
        else//no connection
        	return true;
	}
}
