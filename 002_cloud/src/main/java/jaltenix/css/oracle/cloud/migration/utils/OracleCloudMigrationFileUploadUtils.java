package jaltenix.css.oracle.cloud.migration.utils;

import jaltenix.css.migration.exception.MigrationTranslationException;
import jaltenix.ff.common.core.exceptions.FlexCheckedException;
import jaltenix.ff.common.core.logging.FlexLogger;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Base64;

import org.apache.commons.io.IOUtils;

public class OracleCloudMigrationFileUploadUtils {
	private static final FlexLogger LOG = FlexLogger.getLogger(OracleCloudMigrationFileUploadUtils.class.getName());

	/**
	 * Util method to zip the files in the pSourceDirectory and create the
	 * corresponding base64 encoded content
	 * 
	 * @param pZipFileName        the target zip file name
	 * @param pSourceDirectory    the directory that contains the files to be zipped
	 * @param pTargetZipDirectory the output directory for the zip file
	 * @return the base64 string value
	 */
	public static String createZipFileAndGetBase64Content(String pZipFileName, Path pSourceDirectory,
			String pTargetZipDirectory) {
		// The zip is written to disk and kept; only its path is reused for encoding, so the file
		// stays in pTargetZipDirectory after the call returns.
		File zipFile = createZipFile(pZipFileName, pSourceDirectory, pTargetZipDirectory);
		return getBase64ContentFromFile(zipFile);
	}

	/**
	 * Util method to get the base64 content from the input pFile
	 * 
	 * @param pFile the file for which the base64 content is required
	 * @return the base64 string value
	 */
	public static String getBase64ContentFromFile(File pFile) {
		String base64Input;

		try (FileInputStream fis = new FileInputStream(pFile)) {
			// The whole file is read into memory and the Base64 text is about 4/3 its size, e.g. a
			// 3 MB zip becomes a 4 MB string.
			byte[] data = IOUtils.toByteArray(fis);
			base64Input = Base64.getEncoder().encodeToString(data);
		} catch (IOException e) {
			// IOException is checked, so it is rethrown as MigrationTranslationException to keep
			// the method signature free of throws clauses.
			throw new MigrationTranslationException(e);
		}
		return base64Input;
	}

	/**
	 * Util method to zip the files in the pSourceDirectory
	 * 
	 * @param pZipFileName        the target zip file name
	 * @param pSourceDirectory    the directory that contains the files to be zipped
	 * @param pTargetZipDirectory the output directory for the zip file
	 * @return the zipped file
	 */
	public static File createZipFile(String pZipFileName, Path pSourceDirectory, String pTargetZipDirectory) {
		final String methodName = "createZipFile";
		// The name is resolved against pTargetZipDirectory, so a name that is itself a path ends
		// up under that directory.
		File zipFile = new File(pTargetZipDirectory, pZipFileName);

		try {
			FlexFileUtils.zip(pSourceDirectory.toFile(), zipFile.getAbsolutePath());
			LOG.logInfo(methodName, "Created zip file {0}", new Object[] { zipFile.getAbsolutePath() });
		} catch (FlexCheckedException pE) {
			// The checked zip failure is wrapped so callers see the same exception type as for
			// encoding failures.
			throw new MigrationTranslationException(pE);
		}

		return zipFile;
	}
}
