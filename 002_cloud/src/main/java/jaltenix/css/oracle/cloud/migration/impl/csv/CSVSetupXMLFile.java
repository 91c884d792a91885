/*
 * Writes the setup XML that goes with a CSV migration upload: one process row plus one
 * business-object row per distinct CSV file among the migration object's levels. The main
 * constructor makes sure the file and its parent directory exist, opens a UTF-8 StAX writer on it,
 * writes the whole document through writeContent and closes the writer. The writer field is shared
 * state used by every write helper. buildXmlAttributeListDetails turns a level's INSERT action
 * details into comma-separated attribute names and types, with the names produced by the injected
 * function. The one-argument constructor leaves the writer unset, so only
 * buildXmlAttributeListDetails works on such an instance.
 */
package jaltenix.css.oracle.cloud.migration.impl.csv;

import jaltenix.css.core.metadata.migration.ActionDetail;
import jaltenix.css.core.metadata.migration.MigrationLevel;
import jaltenix.css.core.metadata.migration.MigrationObject;
import jaltenix.css.migration.MigrationRecordAction;
import jaltenix.css.migration.MigrationStep;
import jaltenix.css.migration.exception.MigrationTranslationException;
import jaltenix.ff.common.core.utils.FlexCommonUtils;
import jaltenix.ff.common.core.utils.FlexFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.tuple.Pair;

@SuppressWarnings("java:S6213")
public class CSVSetupXMLFile {
    /**
     * Set only inside createFile; every write helper dereferences it and so depends on that call.
     */
    private XMLStreamWriter mWriter;
    /**
     * Turns an action detail into the attribute name written into XmlAttributeList.
     */
    private final Function<ActionDetail, String> mGroovyParsingFunction;

    /**
     * Creates a new xml setup file.
     *
     * @param pOutputFile - the initial file to use as output.
     */
    CSVSetupXMLFile(File pOutputFile, MigrationStep pStep, MigrationObject pMigration, Function<ActionDetail, String> pGroovyParsingFunction) {
        mGroovyParsingFunction = pGroovyParsingFunction;
        createFile(ensureOutputFile(pOutputFile), pStep, pMigration);
    }

    /**
     * Writes no file and leaves the writer null.
     */
    CSVSetupXMLFile(Function<ActionDetail, String> pGroovyParsingFunction) {
        mGroovyParsingFunction = pGroovyParsingFunction;
    }

    /**
     * The xml file creation.
     *
     * @param pOutputFile - the initial file to use as output.
     */
    private void createFile(File pOutputFile, MigrationStep pStep, MigrationObject pMigration) {

        // Try-with-resources closes the stream before the finally block runs, so content reaches
        // the file only through the flush at the end of writeContent.
        try (FileOutputStream fos = new FileOutputStream(pOutputFile)) {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            mWriter = factory.createXMLStreamWriter(fos, "UTF-8");

            writeContent(pStep, pMigration);

        } catch (IOException | XMLStreamException pE) {
            // I/O and XML errors both surface as MigrationTranslationException with the original
            // cause.
            throw new MigrationTranslationException("Exception while writing setup xml file", pE);

        } finally {
            // A failure while closing is swallowed so it cannot replace an exception already
            // thrown.
            try {
                if (mWriter != null)
                    mWriter.close();
            } catch (XMLStreamException ignore) {
            }
        }
    }

    /**
     * Writes the content for the xml file.
     */
    private void writeContent(MigrationStep pStep, MigrationObject pMigration) throws XMLStreamException {
        // Nesting is root, then one row holding the process fields, then the business-object list
        // and four null sections; each start is matched by an end below.
        mWriter.writeStartElement("MigrationProcessCSVMetadataVO");
        mWriter.writeStartElement("MigrationProcessCSVMetadataVORow");
        LocalDateTime processDate = LocalDateTime.now();
        // Process name is the step name, an underscore and the timestamp to milliseconds;
        // ProcessDate reuses the same instant so both fields agree.
        String processName = String.format("%s_%s", pStep.getName(), processDate.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")));
        writeTextNode("ProcessId", "-999");
        writeTextNode("ProcessName", processName);
        writeTextNode("ProcessDescription", processName);
        writeTextNode("ProcessDate", processDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")));
        writeTextNode("ObjectShortName", pMigration.getCsvObjectName());
        writeTextNode("ObjectType", "TASK");
        writeTextNode("CreatedByFlow", "TASK_CSV");

        mWriter.writeStartElement("MigrationProcessBusinessObjectCSVMetadata1");
        // Levels sharing a CSV file name give one row, for the first such level; levels with an
        // empty name are skipped. For names "X", "" and "X" only the first level is written.
        Set<String> xmlNodePathDedup = new HashSet<>();
        for (MigrationLevel migrationLevel : pMigration.getMigrationLevels()) {
            if (FlexCommonUtils.isNotEmpty(migrationLevel.getCsvFileName()) && xmlNodePathDedup.add(migrationLevel.getCsvFileName())) {
                writeMigrationLevel(migrationLevel);
            }
        }
        mWriter.writeEndElement();

        writeNullNode("MigrationProcessBatchCSVMetadata");
        writeNullNode("MigrationProcessScopeValueCSVMetadata");
        writeNullNode("MigrationProcessMigrationObjectCSVMetadata");
        writeNullNode("MigrationProcessTaskCSVMetadata");

        // Closes the row, then the root, before flushing.
        mWriter.writeEndElement();
        mWriter.writeEndElement();
        mWriter.flush();
    }

    /**
     * Writes a MigrationProcessBusinessObjectCSVMetadataVORow for a migration level
     *
     * @param pLevel - the migration level data
     */
    private void writeMigrationLevel(MigrationLevel pLevel) throws XMLStreamException {
        mWriter.writeStartElement("MigrationProcessBusinessObjectCSVMetadataVORow");
        writeTextNode("ProcessId", "-999");
        writeTextNode("BusinessObjectShortName", pLevel.getCsvFileName());
        writeNullNode("BatchName");
        Pair<String, String> details = buildXmlAttributeListDetails(pLevel);
        writeTextNode("XmlAttributeList", details.getLeft());
        // The type list is written only when at least one detail declared a data type.
        if (details.getRight() != null) {
            writeTextNode("XmlAttributeTypeList", details.getRight());
        }
        writeTextNode("XmlNodePath", pLevel.getCsvNodePath());
        writeTextNode("NodeSequence", FlexCommonUtils.toString(pLevel.getNodeSequence()));

        mWriter.writeEndElement();
    }

    /**
     * Uses the first level action whose actions include the INSERT flag, and throws
     * NoSuchElementException if none does. Details with a positive attribute number are sorted by
     * it, then deduplicated by CSV column name, keeping the lowest-numbered one. Example: (2,
     * column B, type number), (1, column A, no type), (3, column A, date) gives A then B, names
     * "f(A),f(B)" and types "string,number"; with no declared types the type part is null, and
     * with no details the result is an empty string and null.
     */
    Pair<String, String> buildXmlAttributeListDetails(MigrationLevel pLevel) {
        StringBuilder xmlAttributeList = new StringBuilder();
        StringBuilder xmlAttributeTypeList = new StringBuilder();
        boolean isXmlAttributeTypeListSet = false;
        boolean isFirst = true;
        List<ActionDetail> details = pLevel.getLevelActions()
                .stream()
                .filter(la -> la.getActions().contains(MigrationRecordAction.INSERT.getMetadataFlag()))
                .findFirst()
                .orElseThrow()
                .getActionDetails()
                .stream()
                .filter(CSVSetupXMLFile::includeCsvXmlAttribute)
                .sorted(Comparator.comparingInt(ActionDetail::getCsvXmlAttributeNum))
                .collect(Collectors.toMap(ActionDetail::getCsvColumnName, Function.identity(), (first, second) -> first, LinkedHashMap::new))
                .values()
                .stream()
                .toList();
        // Separators go into both builders together so the names and types stay aligned by
        // position.
        for (ActionDetail ad : details) {
            if (!isFirst) {
                xmlAttributeList.append(",");
                xmlAttributeTypeList.append(",");
            } else {
                isFirst = false;
            }
            xmlAttributeList.append(mGroovyParsingFunction.apply(ad));
            String dataType = ad.getCsvColumnDataType();
            // A missing type fills its slot with "string" but does not mark the type list as set.
            if (FlexCommonUtils.isEmpty(dataType)) {
                dataType = "string";
            } else {
                isXmlAttributeTypeListSet = true;
            }
            xmlAttributeTypeList.append(dataType);
        }
        return Pair.of(xmlAttributeList.toString(), isXmlAttributeTypeListSet ? xmlAttributeTypeList.toString() : null);
    }

    /**
     * Null, zero and negative numbers all exclude the detail.
     */
    private static boolean includeCsvXmlAttribute(ActionDetail pActionDetail) {
        return pActionDetail.getCsvXmlAttributeNum() != null && pActionDetail.getCsvXmlAttributeNum() > 0;
    }

    /**
     * This will create a new file if needed
     *
     * @param pOutputFile - the initial file handle
     */
    private File ensureOutputFile(File pOutputFile) {
        FlexFileUtils.ensureDirectory(pOutputFile.getParentFile());
        try {
            // If the file already exists it is kept, and FileOutputStream then overwrites its
            // content.
            pOutputFile.createNewFile();
            return pOutputFile;
        } catch (IOException pE) {
            throw new MigrationTranslationException(pE);
        }
    }

    /**
     * Generates a node and sets the text content
     *
     * @param pNodeName - the node name
     * @param pText     - the text content
     */
    private void writeTextNode(String pNodeName, String pText) throws XMLStreamException {
        mWriter.writeStartElement(pNodeName);
        mWriter.writeCharacters(pText);
        mWriter.writeEndElement();

    }

    /**
     * Generates a tag as null
     *
     * @param pNodeName - the node name
     */
    private void writeNullNode(String pNodeName) throws XMLStreamException {
        mWriter.writeStartElement(pNodeName);
        // Empty sections are still written, marked by a null="true" attribute rather than left
        // out.
        mWriter.writeAttribute("null", "true");
        mWriter.writeEndElement();
    }

}
