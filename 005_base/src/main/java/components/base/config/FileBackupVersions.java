package components.base.config;

import components.base.log.LogManager;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;

import java.io.File;
import java.io.IOException;

public class FileBackupVersions
{
   String path;
   String baseName;
   String suffix;
   int maxVersions;

   public FileBackupVersions() {}
   
   /*
   *  @param path          The pathname of the directory 
   *  @param baseName      The file base Name
   *  @param suffix        The base file suffix 
   *  @param maxVersions   The maximum versions allowed
   */
   
   public FileBackupVersions(String path, String baseName, String suffix, int maxVersions)
   {
      this.path = path;
      this.baseName = baseName;
      this.suffix = suffix;
      this.maxVersions = maxVersions;
   }
   
   public synchronized String getPath()
   {
      return path;
   }

   public synchronized void setPath(String path)
   {
      this.path = path;
   }

   public synchronized String getBaseName()
   {
      return baseName;
   }

   public synchronized void setBaseName(String baseName)
   {
      this.baseName = baseName;
   }

   public synchronized String getSuffix()
   {
      return suffix;
   }

   public synchronized void setSuffix(String suffix)
   {
      this.suffix = suffix;
   }

   public synchronized int getMaxVersions()
   {
      return maxVersions;
   }

   public synchronized void setMaxVersions(int maxVersions)
   {
      this.maxVersions = maxVersions;
   }
   
   /**
    * Built by plain concatenation with "/", and the path is not normalized.
    */
   public String getFileName()
   {
      return this.path + "/" + this.baseName + "." + this.suffix;
   }

   
   /* Returns full file name based on the given parts
    * 
    * @param path          The pathname of the directory 
    * @param baseName      The base file name
    * @param suffix        The base file suffix 
    * 
    * @returns The full file name in the form path/basedname.suffix
    */
   public static String getFileName(String path, String baseName, String suffix)
   {
      return path + "/" + baseName + "." + suffix;
   }
   
   /*  Loads backup file into specificed class
    *  @param path          The pathname of the directory 
    *  @param baseName      The file base Name
    *  @param suffix        The base file suffix 
    *  @param maxVersions   The maximum versions allowed
    *  @param type          The XML MAPPED class to deserialize
    *  
    *  Returns  - The loaded object, or null if no usable backup exists
    */
   protected static <T> T loadBackup(String path, String baseName, String suffix, int maxVersions, Class<T> type) throws IOException
   {
      String fileName = getBackupFile(path, baseName, suffix, maxVersions);
      T store = null;
      if (!StringUtils.isNullOrEmpty(fileName))
      {
         try
         {
            try
            {
               // Removes the current base file first. Failures here are swallowed, so a missing
               // base file does not stop the restore.
               FileUtils.delete(FileBackupVersions.getFileName(path, baseName, suffix));
            }catch(Exception e) {};
            
            // The chosen backup overwrites the base file, and the base file is then parsed in
            // place.
            FileUtils.copy(fileName, FileBackupVersions.getFileName(path, baseName, suffix), true);
            store =  XMLMapper.fromXMLFile(FileBackupVersions.getFileName(path, baseName, suffix), type);
         }catch(Exception e) {
            LogManager.logger.getLog().warning("Failed to load " + baseName + "." + suffix + " backup");
            // Deleting the failed backup means the next search picks the next newest one.
            FileUtils.delete(fileName);
         }
            
         // Broken backup was deleted, try the next one
         if (store == null)
         {
            store = loadBackup(path, baseName, suffix, maxVersions, type);
         }
            
      }
      
      return store;
   }
   
   /*  Loads backup file into this object's class
    *  
    *  Returns  - The loaded object, or null if no usable backup exists
    */
   protected <T> T loadBackup() throws IOException
   {
      String fileName = getBackupFile();
      T store = null;
      if (!StringUtils.isNullOrEmpty(fileName))
      {
         try
         {
            try
            {
               FileUtils.delete(getFileName());
            }catch(Exception e) {};
            
            FileUtils.copy(fileName, getFileName(), true);
            // Deserializes into the runtime class of this object, so a subclass is loaded as
            // itself.
            store =  (T) XMLMapper.fromXMLFile(getFileName(), getClass());
         }catch(Exception e) {
            LogManager.logger.getLog().warning("Failed to load " + baseName + "." + suffix + " backup");
            FileUtils.delete(fileName);
         }
         
         // Broken backup was deleted, try the next one
         if (store == null)
         {
            store = this.loadBackup();
         }
            
      }
      
      return store;
   }

   
   
   /*  Gets the most recently modified Backup file
    *  @param path          The pathname of the directory 
    *  @param baseName      The file base Name
    *  @param suffix        The base file suffix 
    *  @param maxVersions   The maximum versions allowed
    *  
    *  @returns The backup file name, or an empty string if none was found
    */
   protected static String getBackupFile(String path, String baseName, String suffix, int maxVersions)
   {
      String backupFile = "";
      int newest = 0;
      long lastModified = 0;
      for(File f: FileUtils.getFiles(path, baseName + ".*"))
      {
         int v = 0;
         int p = 0;
         // Names starting with baseName.suffix are the live file and are never treated as backups.
         if (!f.getName().startsWith(baseName + "." + suffix))
         {
            p = baseName.length();
            if (p > 0 && f.getName().startsWith(baseName + "."))
            {
               try
               {
                  // A name counts only if the part after "baseName." parses as an integer. For
                  // example, base.2 gives 2, while base.tmp leaves v at 0 and is skipped.
                  v = Integer.parseInt(f.getName().substring(p + 1));
               } catch (NumberFormatException e) {}
               // Versions outside 1..maxVersions are ignored. File.lastModified() returns 0 for a
               // file it cannot read, so such a file never beats the starting value and is never
               // chosen.
               if (v > 0 && v <= maxVersions && f.lastModified() > lastModified)
               {
                  lastModified = f.lastModified();
                  newest = v;
               }
            }
         }
      }
   
      if (newest > 0)
      {
         LogManager.logger.getLog().warning("Loading Backup file " + baseName + "." + newest);
         backupFile = path + "/" + baseName + "." + newest;
      }else
      {
         LogManager.logger.getLog().warning("No Backup for " + baseName + "." + suffix + " found");
      }
      return backupFile;
   }
   
   
   protected String getBackupFile()
   {
      return getBackupFile(path, baseName, suffix, maxVersions );
   }
   
   protected void createBackup()
   {
      createBackup(this.path, baseName, suffix, maxVersions);
   }
   
   /*  Copies the base file into a free backup slot, or over the oldest one
    *  @param path          The pathname of the directory 
    *  @param baseName      The file base Name
    *  @param suffix        The base file suffix 
    *  @param maxVersions   The maximum versions allowed
    */
   protected static void createBackup(String path, String baseName, String suffix, int maxVersions )
   {
      // Sized maxVersions + 1 so that a version number indexes its own slot directly, and slot 0
      // stays unused. A negative maxVersions makes this allocation throw.
      boolean[] existing = new boolean[maxVersions + 1];
      int oldest = 0;
      // Starts at Long.MAX_VALUE so that the first matching file always becomes the oldest
      // candidate.
      long lastModified = Long.MAX_VALUE;
      
      int indexToUse = 0;
      for(File f: FileUtils.getFiles(path, baseName + ".*"))
      {
         int v = 0;
         int p = 0;
         if (!f.getName().startsWith(baseName + "." + suffix))
         {
            p = baseName.length();
            if (p > 0 && f.getName().startsWith(baseName + "."))
            {
               try
               {
                  v = Integer.parseInt(f.getName().substring(p + 1));
               } catch (NumberFormatException e) {}
               if (v > 0 && v <= maxVersions)
               {
                  existing[v] = true;
                  if (f.lastModified() < lastModified)
                  {
                     lastModified = f.lastModified();
                     oldest = v;
                  }
               }
            }
         }
      }

      // The lowest free number is taken first. For example, with maxVersions 3 and only base.1 and
      // base.3 present, base.2 is written.
      for(int i = 1; i <= maxVersions; i++)
      {
         if (!existing[i])
         {
            indexToUse = i;
            break;
         }
      }
      
      //No slots left, recycle oldest version
      if (indexToUse == 0 && oldest > 0)
         indexToUse = oldest;
      
      if (indexToUse > 0)
      {
         try 
         {
            // A copy failure is only logged, so callers carry on without a new backup.
            FileUtils.copy(path + "/" + baseName + "." + suffix, path + "/" + baseName + "." + indexToUse, true);
         } catch (IOException e) {
            LogManager.logger.getLog().warning("Failed to backup " + baseName + "." + suffix);
         }   
      }
   }
}
