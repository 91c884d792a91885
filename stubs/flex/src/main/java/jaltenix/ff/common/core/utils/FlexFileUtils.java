// Stand-in for the maker's file utilities (jaltenix.ff.common.core), which can't be had: real
// directory, zip and unzip work on java.util.zip.
package jaltenix.ff.common.core.utils;

import jaltenix.ff.common.core.exceptions.FlexCheckedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class FlexFileUtils {
   private FlexFileUtils() {
   }

   /** Creates the directory and its parents when missing. */
   public static void ensureDirectory(File pDirectory) {
      if (pDirectory != null && !pDirectory.isDirectory() && !pDirectory.mkdirs() && !pDirectory.isDirectory()) {
         throw new IllegalStateException("Cannot create directory " + pDirectory);
      }
   }

   public static void writeBytesToFile(File pFile, byte[] pBytes) throws FlexCheckedException {
      try {
         ensureDirectory(pFile.getAbsoluteFile().getParentFile());
         Files.write(pFile.toPath(), pBytes);
      }
      catch (IOException e) {
         throw new FlexCheckedException("Cannot write " + pFile, e);
      }
   }

   public static void deleteFileSafely(File pFile) {
      if (pFile != null) {
         try {
            Files.deleteIfExists(pFile.toPath());
         }
         catch (IOException e) {
            // left in place
         }
      }
   }

   /** The files of the directory whose names end with pExtension; an empty array for a missing directory. */
   public static File[] getListOfFilesMatchingExt(File pDirectory, String pExtension) {
      File[] files = pDirectory.listFiles(f -> f.isFile() && f.getName().endsWith(pExtension));
      return files == null ? new File[0] : files;
   }

   /** Zips every file under pSourceDirectory, by its path relative to it, into pZipFilePath. */
   public static void zip(File pSourceDirectory, String pZipFilePath) throws FlexCheckedException {
      Path source = pSourceDirectory.toPath();
      Path target = Path.of(pZipFilePath).toAbsolutePath();
      try (Stream<Path> walk = Files.walk(source)) {
         List<Path> files = walk.filter(Files::isRegularFile).filter(p -> !p.toAbsolutePath().equals(target)).sorted().toList();
         ensureDirectory(target.getParent().toFile());
         try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target))) {
            for (Path file : files) {
               zip.putNextEntry(new ZipEntry(source.relativize(file).toString().replace(File.separatorChar, '/')));
               Files.copy(file, zip);
               zip.closeEntry();
            }
         }
      }
      catch (IOException e) {
         throw new FlexCheckedException("Cannot zip " + pSourceDirectory + " to " + pZipFilePath, e);
      }
   }

   /** Unzips pZipFile into pTargetDirectory; entries that would land outside it are refused. */
   public static void unZip(File pZipFile, File pTargetDirectory) throws FlexCheckedException {
      Path target = pTargetDirectory.toPath().toAbsolutePath().normalize();
      try (InputStream in = Files.newInputStream(pZipFile.toPath()); ZipInputStream zip = new ZipInputStream(in)) {
         for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            Path out = target.resolve(entry.getName()).normalize();
            if (!out.startsWith(target)) {
               throw new FlexCheckedException("Zip entry outside the target: " + entry.getName());
            }
            if (entry.isDirectory()) {
               Files.createDirectories(out);
            }
            else {
               Files.createDirectories(out.getParent());
               try (OutputStream os = Files.newOutputStream(out)) {
                  zip.transferTo(os);
               }
            }
         }
      }
      catch (IOException e) {
         throw new FlexCheckedException("Cannot unzip " + pZipFile, e);
      }
   }
}
