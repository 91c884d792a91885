package jaltenix.css.examples;

import com.fasterxml.jackson.databind.ObjectMapper;
import jaltenix.css.oracle.cloud.CSSOracleCloudReportOperation;
import jaltenix.css.plugin.PluginResult;
import jaltenix.css.plugin.input.PluginDataSourceInput;
import jaltenix.css.report.ReportExecutionContext;
import jaltenix.css.report.orchestration.RunOptionEnum;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part for the Oracle Cloud report operation: reads the JSON input named on the
 * command line, builds the execution context, runs the operation and prints what came back.
 */
public class ReportExample {
   /** The user's input. */
   public record Input(String environmentName, HashMap<String, Serializable> properties, List<String> moduleStepCodes,
                       Map<RunOptionEnum, String> runOptions, Map<String, String> tokens, String outputDirectory) {
   }

   /**
    * pArgs[0] must name the JSON input file. The output directory is created with its parents, and
    * an existing directory is kept.
    */
   public static void main(String[] pArgs) throws Exception {
      Input input = new ObjectMapper().readValue(new File(pArgs[0]), Input.class);
      Path output = Files.createDirectories(Path.of(input.outputDirectory()));
      ReportExecutionContext context = new ReportExecutionContext(output.toString(), input.tokens(),
         new PluginDataSourceInput(input.environmentName(), input.properties()), input.moduleStepCodes(),
         new HashMap<>(input.runOptions()));
      PluginResult result = new CSSOracleCloudReportOperation(context).run();
      System.out.println(result);
      for (Serializable file : result.getOutputs()) {
         System.out.println("== " + file);
         // Every output is taken to be a text file and printed whole; any other type throws
         // ClassCastException.
         System.out.println(Files.readString(((File) file).toPath()));
      }
   }
}
