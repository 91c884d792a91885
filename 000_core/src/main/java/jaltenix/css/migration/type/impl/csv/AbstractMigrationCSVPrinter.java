package jaltenix.css.migration.type.impl.csv;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * A migration file written with commons-csv in the step's CSV format.
 */
public abstract class AbstractMigrationCSVPrinter implements Closeable {
   private final CSVPrinter mPrinter;

   protected AbstractMigrationCSVPrinter(String pFileName) throws IOException {
      this(pFileName, CSVFormat.DEFAULT);
   }

   protected AbstractMigrationCSVPrinter(String pFileName, CSVFormat pFormat) throws IOException {
      // Creates the file or truncates an existing one, and writes it as UTF-8.
      mPrinter = new CSVPrinter(Files.newBufferedWriter(Path.of(pFileName), StandardCharsets.UTF_8), pFormat);
   }

   /** Writes the header row. */
   protected void writeCSVAttributes(List<String> pHeaders) throws IOException {
      mPrinter.printRecord(pHeaders);
   }

   /** Writes the row's values in the order of pHeaders; a missing value is written as null. */
   protected void writeCSVDataRow(List<String> pHeaders, Map<String, String> pRow) throws IOException {
      // With CSVFormat.DEFAULT, a null value prints as an empty field.
      mPrinter.printRecord(pHeaders.stream().map(pRow::get).toList());
   }

   @Override
   public void close() throws IOException {
      // Closing flushes the buffered rows; until then the file on disk may be incomplete.
      mPrinter.close();
   }
}
