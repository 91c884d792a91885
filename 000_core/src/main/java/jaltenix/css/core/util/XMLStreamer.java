package jaltenix.css.core.util;

import jaltenix.ff.common.core.exceptions.FlexRuntimeException;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the elements with the given name lazily from an XML stream, each as a map of its child
 * element names to their text, in document order.
 */
public class XMLStreamer {

   /**
    * Same shape as the row mapper of CSSEnvironment.fetchDataForSql, so one mapper can serve both.
    */
   public interface RowMapper<T> {
      T mapRow(Map<String, Object> pRow);
   }

   private final String mRowElementName;

   public XMLStreamer(String pRowElementName) {
      mRowElementName = pRowElementName;
   }

   /** Closing the returned stream closes the XML reader, not pInputStream. */
   public <T> Stream<T> processXmlStream(InputStream pInputStream, RowMapper<T> pMapper) throws XMLStreamException {
      XMLInputFactory factory = XMLInputFactory.newInstance();
      // With DTDs and external entities off, a DOCTYPE is not processed and no outside resource is
      // read while parsing.
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      XMLStreamReader reader = factory.createXMLStreamReader(pInputStream);

      // Reads one row ahead and holds it in mNext, so repeated hasNext calls read nothing more.
      Iterator<Map<String, Object>> rows = new Iterator<>() {
         private Map<String, Object> mNext;

         @Override
         public boolean hasNext() {
            if (mNext == null) {
               mNext = readNextRow(reader);
            }
            return mNext != null;
         }

         @Override
         public Map<String, Object> next() {
            if (!hasNext()) {
               throw new NoSuchElementException();
            }
            Map<String, Object> row = mNext;
            // Clearing mNext makes the next hasNext read the following row.
            mNext = null;
            return row;
         }
      };
      // Sequential and ordered; rows are parsed only as the stream is consumed, so pInputStream
      // must stay open until then.
      return StreamSupport.stream(Spliterators.spliteratorUnknownSize(rows, Spliterator.ORDERED), false)
         .map(pMapper::mapRow)
         .onClose(() -> {
            try {
               reader.close();
            } catch (XMLStreamException e) {
               // ignore failures while closing
            }
         });
   }

   /** The next row element as a map, or null at the end of the document. */
   private Map<String, Object> readNextRow(XMLStreamReader pReader) {
      try {
         while (pReader.hasNext()) {
            // Matches on the local name only, so a namespace prefix makes no difference.
            if (pReader.next() == XMLStreamConstants.START_ELEMENT && mRowElementName.equals(pReader.getLocalName())) {
               Map<String, Object> row = new LinkedHashMap<>();
               // nextTag skips whitespace and stops at the row's end tag. Children must hold text
               // only, since getElementText and nextTag throw on nested elements or mixed text; a
               // repeated child name keeps its first position but the last text.
               while (pReader.nextTag() == XMLStreamConstants.START_ELEMENT) {
                  String name = pReader.getLocalName();
                  row.put(name, pReader.getElementText());
               }
               return row;
            }
         }
         return null;
      } catch (XMLStreamException e) {
         // Unchecked so it can leave the iterator; it reaches whoever consumes the stream.
         throw new FlexRuntimeException(e);
      }
   }
}
