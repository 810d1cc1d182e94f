package components.core.device.definition;

import components.base.cipher.AESFile;
import components.base.mapper.XMLMapper;
import components.base.utils.StringUtils;
import components.common.objects.KeyHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Maps the root-element attributes of a definition file, which are used to decide whether an
 * update copy replaces the installed file.
 */
@XmlRootElement(name = "modelDefinition")
public class DeviceDefinitionUpdater
{
	@XmlAttribute(name = "Manufacturer")
	public String Manufacturer;

	@XmlAttribute(name = "Model")
	public String Model;

	@XmlAttribute(name = "Verified")
	public String Verified;

	@XmlAttribute(name = "Version")
	public String Version;

	/**
	 * This initial value remains when the attribute is absent from the file.
	 */
	@XmlAttribute(name = "AgentVersion")
	public String AgentVersion = "2.1.0";

	@XmlAttribute(name = "ReleaseDate")
	public String ReleaseDate;
	
	
	public DeviceDefinitionUpdater()
	{
	}

	
	/**
	 * Excluded from mapping. Returns null for an empty ReleaseDate; any text not in "dd.MM.yyyy"
	 * form throws ParseException.
	 */
	@XmlTransient
	public Date getReleaseDate() throws ParseException 
	{
		if(!StringUtils.isNullOrEmpty(ReleaseDate))
			return new SimpleDateFormat( "dd.MM.yyyy" ).parse(ReleaseDate);
		else 
			return null;
	}


	/**
	 * Returns null when the file does not exist. Both streams are closed even if mapping throws.
	 */
	public static DeviceDefinitionUpdater loadDefinitionFile(File defFile, boolean crypted) throws Exception
	{
		DeviceDefinitionUpdater def = null;

		if(defFile.exists())
		{
			InputStream xmlStream = null;
	        InputStream inStream = new FileInputStream(defFile);
			
	        
	    	if(crypted)
	    	{
	    		xmlStream = AESFile.decryptInputStream(inStream, KeyHolder.getDefinitionKey());
	    	}
	    	else
	    	{
	    		xmlStream = inStream;
	    	}

			// Create the new def object
			try
			{
				def = XMLMapper.fromXMLStream(xmlStream, DeviceDefinitionUpdater.class);
			}
			finally
			{
		    	xmlStream.close();
		    	inStream.close();
			}
	    	
		}
    	return def;
	}
	
	
	
	/**
	 * Copies a file or directory to another location, optionally only if source is newer than target.
	 * Directories are copied recursively.
	 * 
	 * @param sourceLocation
	 * @param targetLocation
	 * @throws IOException if writing was not possible
	 */
	public static List<String> copyNew(String sourceLocation, String targetLocation, boolean keepTimestamp, boolean onlyNewer, FilenameFilter filter) throws IOException {
		return copyNew(new File(sourceLocation), new File(targetLocation), keepTimestamp, onlyNewer, filter);
	}

	/**
	 * @see #copyNew(String, String, boolean, boolean, FilenameFilter)
	 * @param sourceLocation
	 * @param targetLocation
	 * @throws IOException
	 */
	public static List<String> copyNew(File sourceLocation, File targetLocation, boolean keepTimestamp, boolean onlyNewer, FilenameFilter filter) throws IOException 
	{
		// Collects the absolute paths of the files actually copied; skipped files are not listed.
		List<String> copiedList = new ArrayList<String>();
		
		if (sourceLocation.isDirectory()) 
		{
			copiedList.addAll(DeviceDefinitionUpdater.copyDirectory(sourceLocation, targetLocation, keepTimestamp, onlyNewer, filter));
		} 
		else 
		{
			String fCopied = DeviceDefinitionUpdater.nioCopyFile(sourceLocation, targetLocation, keepTimestamp, onlyNewer);
			if(!StringUtils.isNullOrEmpty(fCopied))
			{
				copiedList.add(fCopied);
			}
		}		
		
		return copiedList;
	}

	/**
	 * @see #copyNew(File, File, boolean, boolean, FilenameFilter)
	 * @param source
	 * @param target
	 * @throws IOException
	 */
	private static List<String> copyDirectory(File source, File target, boolean keepTimestamp, boolean onlyNewer, FilenameFilter filter) throws IOException 
	{
		boolean copy = true;
		
		List<String> copiedList = new ArrayList<String>();
		
		if(copy)
		{
	        // mkdir creates only the last level, so the target's parent must already exist.
	        if (!target.exists()) {
	            target.mkdir();                  
	        } 
	         
	        // The filter is applied at every level. It must also accept directory names, or whole
	        // subtrees are skipped.
	        for (String f : source.list(filter)) 
	        {
	        	copiedList.addAll(copyNew(new File(source, f), new File(target, f), keepTimestamp, onlyNewer, filter));
	        }
		}	
        return copiedList;
	}
	
	
	
	
	/**
	 * Compares two dotted version strings part by part as numbers.
	 * 
	 * @param v1
	 * @param v2
	 * @return negative, zero or positive if v1 is lower, equal or higher than v2
	 */
	private static int compareVersions(String v1, String v2)
	{
		// Missing parts count as 0 and parts compare as numbers: "1.2" equals "1.2.0", and "1.10"
		// is higher than "1.9". A non-numeric part throws NumberFormatException.
		String[] a = v1.trim().split("\\.");
		String[] b = v2.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++)
		{
			int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
			int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
			if (x != y)
				return Integer.compare(x, y);
		}
		return 0;
	}
	
	/**
	 * nioCopyFile copies a file using NIO
	 * 
	 * @param source
	 * @param target
	 * @throws IOException if copy was not possible
	 */
	private static String nioCopyFile(File source, File target, boolean keepTimestamp, boolean onlyNewer) throws IOException 
	{
		boolean copy = true;
		String result = "";
		
		// Only copy newer files if requested
		if(onlyNewer)
		{
			// With onlyNewer, a file is copied only if the target is missing or the source is
			// strictly newer.
			copy=false;	
			// Compare file dates
			Date fileDate = new Date(source.lastModified());
			// lastModified returns 0 for a missing file, which is why existence is checked
			// separately.
			Date fileDate2 = new Date(target.lastModified());
			
			// If target file does not exist, always copy
			if(!target.exists()) 
				copy = 	true;
			else if(fileDate.compareTo(fileDate2) > 0)
				copy = true;
		}
		// Definition files (except defaults) are compared by version
		if((copy) && (!source.getName().equalsIgnoreCase("defaults.scmf")) && (source.getName().endsWith(".scmf")))
		{
			// decrypt Source SCMF (crypted)
			DeviceDefinitionUpdater dSource = null;
			// If either file cannot be read as an encrypted definition it stays null, the version
			// check is skipped, and the copy decision made above stands.
			try
			{
				dSource = loadDefinitionFile(source, true);
			}
			catch (Exception e1)
			{
			}
			
			// decrypt Target SCMF (crypted)
			DeviceDefinitionUpdater dTarget = null;
			try
			{
				dTarget = loadDefinitionFile(target, true);
			}
			catch (Exception e1)
			{
			}
				
			// Only copy if the target is missing or the source version is higher
			if((dSource != null) && (dTarget != null))
			{
				// A missing version is treated as "1.0".
				if(StringUtils.isNullOrEmpty(dSource.Version) )
					dSource.Version = "1.0";
				if(StringUtils.isNullOrEmpty(dTarget.Version) )
					dTarget.Version = "1.0";
				try
				{
					// A target at the same or a higher version blocks the copy even when the
					// source file is newer. Unparsable versions leave the copy enabled.
					if(compareVersions(dTarget.Version, dSource.Version) >= 0)
						copy = false;
				}
				catch (NumberFormatException e1)
				{
				}
			}				
		}
	
	
	
		if(copy)
		{
			CopyOption[] options = null;
			
			if(keepTimestamp)
			{
				options = new CopyOption[]{ StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES };
			}
			else
			{
				options = new CopyOption[]{ StandardCopyOption.REPLACE_EXISTING };
			}
			// Try up to 4 times if access is denied
			int retryCount = 4;
			// Set before copying; when every attempt fails, the exception is thrown instead.
			result = target.getAbsolutePath();
			// Only AccessDeniedException is retried, up to 4 attempts. Each failure sleeps 1
			// second, including the last one before rethrowing. Other IOExceptions propagate at
			// once.
			while(retryCount > 0)
			{
				try 
				{				
					Files.copy(source.toPath(), target.toPath(), options);
					
					// If keepTimestamp == false, we can set the new date now
					if(!keepTimestamp)
					{
						// Stamping the copy time makes a later onlyNewer run compare against when
						// the copy was made.
						FileTime now = FileTime.fromMillis(System.currentTimeMillis());
						Files.setLastModifiedTime(target.toPath(), now );
					}
					retryCount=0;
				}
				catch (AccessDeniedException e) 
				{
					retryCount--;
					// Sleep for 1 second
					try 
					{
						Thread.sleep(1000);
					} 
					catch (InterruptedException e1) 
					{
					}
					if(retryCount==0)
					{
						throw(e);
					}
				}
			}
		}
		
		return result;
	}
	
}
