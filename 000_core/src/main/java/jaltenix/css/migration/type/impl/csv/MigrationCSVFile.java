/*
 * Writes a CSV file whose rows follow a single header: writeHeader keeps the header list and
 * writes it. Each later writeRow hands that same list, with the row map, to the inherited data-row
 * writer.
 */
package jaltenix.css.migration.type.impl.csv;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;

/**
 * A CSV file with one header; rows are written in its order.
 */
public class MigrationCSVFile extends AbstractMigrationCSVPrinter {
   protected List<String> mHeaders;

   public MigrationCSVFile(String pFilePath) throws IOException {
      super(pFilePath);
   }

   public MigrationCSVFile(String pFilePath, CSVFormat pFormat) throws IOException {
      super(pFilePath, pFormat);
   }

   public void writeHeader(List<String> pHeaders) throws IOException {
      mHeaders = pHeaders;
      writeCSVAttributes(pHeaders);
   }

   /**
    * Uses the list stored by writeHeader, so writeHeader must run first on each file.
    */
   public void writeRow(Map<String, String> pRow) throws IOException {
      writeCSVDataRow(mHeaders, pRow);
   }
}
