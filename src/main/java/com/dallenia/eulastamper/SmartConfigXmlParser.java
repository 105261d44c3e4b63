/*
 * Loads settings from config XML sources into one static name-to-text map and answers typed
 * lookups that fall back to a default. load replaces the map, parses the bundled asset, then
 * optionally the app data-directory file and /data/local/config.xml, and finally
 * /sdcard/config.xml. Every parse writes into the same map, so a key found in a later source
 * replaces the earlier value. Each element name becomes a key holding the trimmed text inside it,
 * and a config element's version attribute sets the static version. getConfigXmlParser builds the
 * shared instance lazily, and the reload methods replace it.
 */
package com.dallenia.eulastamper;

import android.content.Context;
import android.content.res.AssetManager;

import com.dallenia.mnd.SMSIMNDApplication;
import com.dallenia.nwd.log.MNDLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SmartConfigXmlParser
{
	public static final String LOG_TAG = "MNDLOG_JAVA_SMARTCONFIGXMLPARSER";
	private static final String TAG = "MNDLOG_JAVA_" + LOG_TAG;
	// Singleton:
	public static SmartConfigXmlParser getConfigXmlParser(Context c)
	{
		// Only the first call with a non-null context builds and loads the instance. Later calls
		// ignore c, and a null c before any instance exists returns null.
		if (confParse == null && c != null)
		{
			confParse = new SmartConfigXmlParser(c,true);
		}
		return confParse;
	}
	
	public String itemString(String name)
	{
		return itemString(name,"");
	}

	public String itemString(String name, String def)
	{
		// values is static, so this reads whatever the most recent load built, whichever instance
		// is called.
		String get = values.get(name);

		if (get == null)
		{
			// Names containing "debug" are optional switches, so their absence is not logged.
			if (!name.contains("debug"))
			{
				MNDLog.w(TAG, "Config int parameter " + name + " was missing. Using default value " + def);
			}
		}
		else
		{
			def = get;
		}

		return def;
	}

	public double itemDouble(String name)
	{
		return itemDouble(name,0);
	}

	public double itemDouble(String name, double def)
	{
		String get = values.get(name);

		if (get == null)
		{
			if (!name.contains("debug"))
			{
				MNDLog.w(TAG, "Config.xml int parameter " + name + " was missing. Using default value " + def);
			}
		}
		else
		{
			try
			{
				// Text that is not a number, such as "1.5x", makes parseDouble throw. The catch
				// then keeps def without logging.
				double d = Double.parseDouble(get);
				def = d;
			}
			catch(RuntimeException e)
			{}
		}

		return def;
	}

	public int itemInt(String name)
	{
		return itemInt(name, 0);
	}

	public int itemInt(String name, int def)
	{
		if(logAllQueries)
		{
			MNDLog.w(TAG,"Debug Config itemInt: " + name);
		}

		String get = values.get(name);

		if (get == null)
		{
			if (!name.contains("debug"))
			{
				MNDLog.w(TAG,"Config int parameter " + name + " was missing. Using default value " + def);
			}
		}
		else
		{
			try
			{
				// "12" gives 12, but "0x10" or "12.0" throw and def is returned silently.
				int i = Integer.parseInt(get);
				def = i;
			}
			catch(RuntimeException e)
			{}
		}

		return def;
	}

	public boolean itemBoolean(String name)
	{
		return itemBoolean(name,false);
	}

	public boolean itemBoolean(String name, boolean def)
	{
		if(logAllQueries)
		{
			MNDLog.w(TAG,"Debug Config itemBoolean: " + name);
		}

		String b = values.get(name);
		if (b == null)
		{
			if (!name.contains("debug"))
			{
				MNDLog.w(TAG,"Config boolean parameter " + name + " was missing. Using default value " + def);
			}
		}
		else
		{
			// Only "1" in any case counts as true. A present "true" or "yes" yields false, not
			// def.
			def = b.equalsIgnoreCase("1");
		}
		return def;
	}

	public List<String> itemListString(String name)
	{
		// A missing key returns null with no warning, unlike the other getters.
		List<String> def = null;

		if(logAllQueries)
		{
			MNDLog.w(TAG,"Debug Config itemListString: " + name);
		}

		String b = values.get(name);

		if (b != null)
		{
			try
			{
				// The text is split on commas without trimming, so "a, b" gives ["a", " b"]. A
				// stored empty value gives [""]. The list from Arrays.asList cannot grow.
				def = Arrays.asList(b.split(","));
			}
			catch(RuntimeException e)
			{}
		}
		return def;
	}

	public List<String> itemListString(String name, String def)
	{
		if(logAllQueries)
		{
			MNDLog.w(TAG, "Debug Config itemListString: " + name);
		}

		String b = values.get(name);

		if (b == null)
		{
			if (!name.contains("debug"))
			{
				MNDLog.w(TAG, "Config itemListString String parameter " + name + " was missing. Using default value " + def);
			}
			// The default is split the same way, so "x,y" gives [x, y]. A null def makes split
			// throw, the catch swallows it, and null is returned.
			b = def;
		}

		List<String> retVal = null;

		try
		{
			retVal = Arrays.asList(b.split(","));
		}
		catch(RuntimeException e)
		{}

		return retVal;
	}

	public static void reloadConfigXmlParser(Context c)
	{
		confParse = new SmartConfigXmlParser(c,true);
	}

	public static void reloadAssetConfigXmlParser(Context c)
	{
		confParse = new SmartConfigXmlParser(c,false);
	}

	public static void reloadData()
	{
		if(confParse != null)
			confParse.load(true);
	}

	public static String version = "";

	////////////////
	// Implementation
	////////////////
	
	private static SmartConfigXmlParser confParse = null;

	private final String configFile = "config.xml";

	private final String configFileSDCARD = "/sdcard/config.xml";

	private final String configFileLocal = "/data/local/config.xml";

	/**
	 * All instances share this map, and each load swaps in a fresh one.
	 */
	private static Map<String, String> values = new HashMap<String, String>();

	private Context context;

	private boolean logAllQueries = false;

	@Override
	public String toString()
	{
		return values.toString();
	}

	public SmartConfigXmlParser(Context c, boolean loadEMSFiles)
	{
		context = c;
	    load(loadEMSFiles);
	}

	private void load(boolean loadEMSFiles)
	{
		// A fresh map means keys from a previous load do not survive a reload.
		values = new HashMap<String,String>();

		AssetManager as = context.getAssets();

		InputStream stream = null;

		//
		// Load default config.xml
		try
		{
			// If the asset cannot be opened or parsed, the error is logged and the override
			// sources below are still read.
			stream = as.open(configFile);

			ConfigXMLHandler handler = new ConfigXMLHandler();

			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			SAXParser saxP = saxPF.newSAXParser();
			XMLReader xmlR = saxP.getXMLReader();

			xmlR.setContentHandler(handler);
			InputSource inStream = new InputSource(stream);
			xmlR.parse(inStream);

		}
		catch(Exception e)
		{
			MNDLog.e(TAG, "Asset config cannot be opened or parsed.");
		}
		finally
		{
			try
			{
				if (stream != null)
					stream.close();
			}
			catch (IOException e)
			{
				MNDLog.e(TAG, ""+e.getMessage());
			}
		}
		
		// This order sets precedence: the asset is the base, the private file overrides it,
		// /data/local overrides both, and the sdcard file, read in either mode, has the final say.
		if (loadEMSFiles)
		{
			MNDLog.i(TAG,"ConfigXmlParser loading EMS file...");
			//
			// Load private config
			readConfFromPrivate();
	
			//
			// override from /data/local/config.xml
			readConfFromFile(configFileLocal);
		} else {
			MNDLog.i(TAG,"ConfigXmlParser not loading EMS file!");
		}
		//
		// Load custom config.xml if available
		readConfFromFile(configFileSDCARD);

		logAllQueries = false;
		// This is read after every source so it reflects the final override. It is set false first
		// so that this itemBoolean call does not log its own query.
		logAllQueries = itemBoolean("debug_log_all_configs");
	}
	
	private void readConfFromPrivate()
	{
		String configRelPath = null;
		FileInputStream input = null;
		try
		{
			configRelPath = SMSIMNDApplication.getContext().getApplicationInfo().dataDir + "/config.xml";
			File config = new File(configRelPath);

			if (!config.exists())
			{
				MNDLog.d(TAG, "readConfFromPrivate(), File not found: " + configRelPath);
				// A missing private file is normal and only logged at debug level, leaving earlier
				// values intact.
				return;
			}
			MNDLog.d(TAG, "readConfFromPrivate(), loading config file: " + configRelPath);

			input = new FileInputStream(config);

			final int size = 4 * 1024;
			byte[] buf = new byte[size];

			String sbuffer = "";
			while (true)
			{
				// The file is read in 4 KB chunks and appended to a string, then parsed from
				// memory through a StringReader.
				int readCount = input.read(buf);
				if (readCount < 0)
				{
					break;
				}
				sbuffer += new String(buf, 0, readCount);
			}

			InputSource inStream = new InputSource(new StringReader(sbuffer));

			ConfigXMLHandler handler = new ConfigXMLHandler();

			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			SAXParser saxP = saxPF.newSAXParser();
			
			XMLReader xmlR = saxP.getXMLReader();
			xmlR.setContentHandler(handler);
			xmlR.parse(inStream);
			MNDLog.v(TAG, "readConfFromPrivate(): completed parsing "+configRelPath);
		}
		catch (Exception e)
		{
			MNDLog.e(TAG, "readConfFromPrivate(): " + e.getMessage() + " failed to open or parse " + configRelPath);
		}
		finally
		{
			try
			{
				if (input != null)
					input.close();
			}
			catch (IOException e)
			{
				MNDLog.w(TAG, "readConfFromPrivate(), input.close() " + configRelPath + " " + e.getMessage());
			}
		}
	}
	
	private void readConfFromFile(String path)
	{
		FileReader fReader = null;
		try
		{
			File f = new File(path);
			// A missing file throws here. It is caught below and logged as an error, and the map
			// keeps what earlier sources loaded.
			fReader  =new FileReader(f);

			InputSource inStream = new InputSource(fReader);				
			ConfigXMLHandler handler = new ConfigXMLHandler();

			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			SAXParser saxP = saxPF.newSAXParser();
			
			XMLReader xmlR = saxP.getXMLReader();

			xmlR.setContentHandler(handler);
			xmlR.parse(inStream);
		}
		catch (Exception e)
		{
			MNDLog.e(TAG, "Storage config cannot be opened or parsed.");
		}
		finally
		{
			try
			{
				if (fReader != null)
					fReader.close();
			}
			catch(IOException e)
			{
				MNDLog.e(TAG, ""+e.getMessage());
			}
		}		
	}

	private class ConfigXMLHandler extends DefaultHandler
	{
		/**
		 * now holds the name of the element currently open, or empty once it has closed.
		 */
		private String now;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			now = localName;

			// Opening an element resets its key to "", so text from a later source replaces the
			// old value instead of appending to it. If a name repeats within one file, only its
			// last occurrence is kept.
			values.put(now, "");

			if (now.contentEquals("config"))
			{				
				String ver = attributes.getValue("version");
				if (ver != null && ver.length() > 0)
					SmartConfigXmlParser.version = ver;
			}	
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// Clearing now makes characters drop any text that follows a closing tag rather than
			// attaching it to that element.
			now = "";
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			// The parser may deliver one text node in several calls, so each trimmed piece is
			// appended. For example, "ab" split as "a" and "b" still yields "ab". Spaces at a
			// chunk boundary are lost, though, so "a b" split as "a " and "b" becomes "ab".
			String c = new String(ch, start, length).trim();

			if (c.length() != 0)
			{
				if (now != null && now.length() > 0)
				{
					String s = values.get(now);
					if (s == null)
						s = "";

					s+=c;
					values.put(now, s);
				}
			}
		}
	}
}
