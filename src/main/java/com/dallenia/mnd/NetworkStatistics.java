/*
 * Defines the base for byte counters: a lazily created shared instance, device-wide totals from
 * TrafficStats, interface names that can be replaced, and a text-file reader. ReadFile returns
 * either the file's lines joined with no separator or only the lines that contain a substring.
 * When the file is missing or unreadable, it returns "error" and records a code for getLastResult.
 * m_ResultCode is written only on failure, so getLastResult keeps the latest failure code across
 * later successful reads. Subclasses supply per-interface counts, cached values and per-uid
 * figures.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.net.TrafficStats;

import com.dallenia.analytics.Data.RxTxData;
import com.dallenia.nwd.log.MNDLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class NetworkStatistics
{
	
	public enum ByteCountType
	{
		Rx,
		Tx
	}

	/**
	 * Outcome codes for file reads; ReadFile sets the two file codes, and OK is only the starting
	 * value.
	 */
	public enum RESULT_CODE
	{
		OK, NUMBER_FORMAT_EXCEPTION, FILE_NOT_FOUND_EXCEPTION, FILE_IO_EXCEPTION
	};

	/**
	 * Declared as the concrete subclass, so getInstance always builds that subclass.
	 */
	private static NetworkStatisticsHTCEVO4G m_instance = null;

	/**
	 * Default interface names, public and replaceable through the setters; this class only stores
	 * and returns them.
	 */
	public String m_sInterfaceNamesmobile = "rmnet0";
	public String m_sInterfaceNamesWimax = "wimax0";
	public String m_sInterfaceNamesWifi = "eth0";

	/* Last occurred result */
	protected RESULT_CODE m_ResultCode = RESULT_CODE.OK;

	/**
	 * Creates the instance on the first call and returns the same object on every later call.
	 */
	public static final NetworkStatistics getInstance()
	{
		if (m_instance == null)
		{
			m_instance = new NetworkStatisticsHTCEVO4G();
		}
		return m_instance;
	}

	/**
	 * Transmitted bytes since boot over all interfaces, straight from TrafficStats, which reports
	 * UNSUPPORTED (-1) where the platform lacks the counters.
	 */
	public long GetTotalTxBytes()
	{
		return TrafficStats.getTotalTxBytes();
	}

	/**
	 * Same as GetTotalTxBytes, for received bytes.
	 */
	public long GetTotalRxBytes()
	{
		return TrafficStats.getTotalRxBytes();
	}

	public String GetInterfaceNamesmobile()
	{
		return m_sInterfaceNamesmobile;
	}

	public String GetInterfaceNamesWimax()
	{
		return m_sInterfaceNamesWimax;
	}

	public String GetInterfaceNamesWifi()
	{
		return m_sInterfaceNamesWifi;
	}

	// setters

	public void SetInterfaceNamesmobile(String InterfaceNamesmobile)
	{
		m_sInterfaceNamesmobile = InterfaceNamesmobile;
	}

	public void SetInterfaceNamesWimax(String InterfaceNamesWimax)
	{
		m_sInterfaceNamesWimax = InterfaceNamesWimax;
	}

	public void SetInterfaceNamesWifi(String InterfaceNamesWifi)
	{
		m_sInterfaceNamesWifi = InterfaceNamesWifi;
	}

	/**
	 * Reads the whole file and joins its lines with no separator, so lines "12" and "34" give
	 * "1234"; an empty file gives an empty string. On FileNotFoundException or IOException it
	 * returns "error" and records the matching code.
	 */
	public String ReadFile(String filename)
	{
		FileInputStream f = null;
		String line;
		BufferedReader buf;
		StringBuilder fileContentBuilder = new StringBuilder();
		String fileContent = "0";

		try
		{
			MNDLog.v("MNDLOG_JAVA_NetworkStatistics",
					"Creating a file handle to " + filename);
			File file_handle = new File(filename);
			f = new FileInputStream(file_handle);
			buf = new BufferedReader(new InputStreamReader(f));
			MNDLog.v("MNDLOG_JAVA_NetworkStatistics",
					"buf value" + buf);
			// readLine strips line terminators, which is why the appended lines run together.
			while ((line = buf.readLine()) != null)
			{
				fileContentBuilder.append(line);
			}

			// Closing the reader also closes f; the second close in finally covers the path where
			// readLine threw before reaching here.
			buf.close();
			f.close();
			MNDLog.v("MNDLOG_JAVA_NetworkStatistics",
					"Value read from " + filename + " "
							+ fileContentBuilder.toString());
			fileContent = fileContentBuilder.toString();
		} catch (FileNotFoundException e)
		{

			MNDLog.e("MNDLOG_JAVA_NetworkStatistics",
					e.getMessage());
			MNDLog.e("MNDLOG_JAVA_NetworkStatistics",
					"File not found " + filename);
			m_ResultCode = RESULT_CODE.FILE_NOT_FOUND_EXCEPTION;
			fileContent = "error";
		} catch (IOException e)
		{
			MNDLog.e("MNDLOG_JAVA_NetworkStatistics",
					e.getMessage());
			MNDLog.e("MNDLOG_JAVA_NetworkStatistics",
					"Could not open file " + filename);
			e.printStackTrace();
			m_ResultCode = RESULT_CODE.FILE_IO_EXCEPTION;
			fileContent = "error";
		} finally
		{
			// Runs on every path so the stream is closed even after an exception; a failure to
			// close is ignored.
			try
			{
				if (f != null)
					f.close();
			} catch (IOException e)
			{
			}
		}
		return fileContent;
	}

	// Reads only the lines of the file that contain the given string
	public String ReadFile(String filename, String bytetype)
	{
		FileInputStream f = null;
		String line;
		BufferedReader buf;
		StringBuilder fileContentBuilder = new StringBuilder();
		String fileContent = "0";

		try
		{
			MNDLog.v("MNDLOG_JAVA_NetworkStatistics",
					"Creating a file handle to " + filename);
			File file_handle = new File(filename);
			f = new FileInputStream(file_handle);
			buf = new BufferedReader(new InputStreamReader(f));
			MNDLog.v("MNDLOG_JAVA_NetworkStatistics",
					"buf value" + buf);

			while ((line = buf.readLine()) != null)
			{
				// The match is a case-sensitive substring test: with lines "rx 10" and "tx 5" and
				// bytetype "rx", the result is "rx 10"; with no match, it is an empty string.
				if (line.contains(bytetype))
					fileContentBuilder.append(line);
			}

			buf.close();
			f.close();
			MNDLog.v("MNDLOG_JAVA_NetworkStatistics",
					"Value read from " + filename + " "
							+ fileContentBuilder.toString());
			fileContent = fileContentBuilder.toString();
		} catch (FileNotFoundException e)
		{
			MNDLog.e("MNDLOG_JAVA_NetworkStatistics",
					e.getMessage());
			m_ResultCode = RESULT_CODE.FILE_NOT_FOUND_EXCEPTION;
			fileContent = "error";
		} catch (IOException e)
		{
			MNDLog.e("MNDLOG_JAVA_NetworkStatistics",
					e.getMessage());
			e.printStackTrace();
			m_ResultCode = RESULT_CODE.FILE_IO_EXCEPTION;
			fileContent = "error";
		} finally
		{
			try
			{
				if (f != null)
					f.close();
			} catch (IOException e)
			{
			}
		}
		return fileContent;
	}

	/**
	 * Returns the code of the most recent failed read, or OK if no read on this instance has
	 * failed.
	 */
	public RESULT_CODE getLastResult()
	{
		return m_ResultCode;
	}

	public abstract long GetTxBytesMobile();

	public abstract long GetRxBytesMobile();

	public abstract long GetTxBytesTotal();

	public abstract long GetRxBytesTotal();

	public abstract long GetTxBytesWifi();

	public abstract long GetRxBytesWifi();

	public abstract long GetTxBytesWifi(Context context);

	public abstract long GetRxBytesWifi(Context context);

	public abstract long GetTxBytesWimax();

	public abstract long GetRxBytesWimax();

	public abstract boolean GetDataUsingTrafficStatsAPI();

	public abstract void captureNetworkMeasurements();

	/*
	 * Get Uid level Tx and Rx bytes
	 * @param context of the process
	 * @param int uID
	 * @param class RxTxData object
	 * @returns status code
	 */
	public abstract int getUidRxTxBytes(Context context, int uID, RxTxData rxTxData);
	
	public abstract long getCachedMobileTxBytes();
	
	public abstract long getCachedMobileRxBytes();
	
	public abstract long getCachedTotalTxBytes();
	
	public abstract long getCachedTotalRxBytes();
	
	public abstract long getCachedWifiTxBytes();
	
	public abstract long getCachedWifiRxBytes();

}
