/*
 * main turns the JSON input into a MigrationExecutionContext and runs one
 * CSSOracleCloudMigrateOperation on it. Before that it creates the output directory, wraps the
 * environment name and properties as a PluginDataSourceInput, and passes the tokens and steps as
 * given. Each output item is cast to MigrationUploadResponseObject, so any other type stops the
 * loop with a ClassCastException.
 */
package jaltenix.css.examples;

import com.fasterxml.jackson.databind.ObjectMapper;
import jaltenix.css.migration.MigrationExecutionContext;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.MigrationUploadResponseObject;
import jaltenix.css.oracle.cloud.CSSOracleCloudMigrateOperation;
import jaltenix.css.plugin.PluginResult;
import jaltenix.css.plugin.input.PluginDataSourceInput;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part for the Oracle Cloud migration operation: reads the JSON input named on the
 * command line, builds the execution context, runs the operation and prints each step's upload
 * response.
 */
public class MigrationExample {
   /** The user's input. */
   public record Input(String environmentName, HashMap<String, Serializable> properties, List<MigrationStep> steps,
                       Map<String, String> tokens, String outputDirectory) {
   }

   public static void main(String[] pArgs) throws Exception {
      Input input = new ObjectMapper().readValue(new File(pArgs[0]), Input.class);
      // createDirectories also makes missing parents and leaves an existing directory alone; its
      // path is passed on as a string.
      Path output = Files.createDirectories(Path.of(input.outputDirectory()));
      MigrationExecutionContext context = new MigrationExecutionContext(output.toString(), input.tokens(),
         new PluginDataSourceInput(input.environmentName(), input.properties()), input.steps());
      PluginResult result = new CSSOracleCloudMigrateOperation(context).run();
      // The message is added only when not null, e.g. "Success: false (timeout)".
      System.out.println("Success: " + result.isSuccess() + (result.getMessage() == null ? "" : " (" + result.getMessage() + ")"));
      for (Serializable item : result.getOutputs()) {
         MigrationUploadResponseObject response = (MigrationUploadResponseObject) item;
         System.out.println("== " + response.getUploadDetailsName() + ": " + response.getStatus());
         System.out.println(response.getUserLogs());
         // String.valueOf turns null detailed logs into "null", so they are printed only when that
         // text differs from the user logs.
         if (!String.valueOf(response.getDetailedLogs()).equals(response.getUserLogs())) {
            System.out.println("-- detailed logs:\n" + response.getDetailedLogs());
         }
      }
   }
}
