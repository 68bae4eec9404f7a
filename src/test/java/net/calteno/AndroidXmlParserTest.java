/*
 * Runs AndroidXmlParser over the binary AndroidManifest.xml that aapt packed into
 * target/resources.ap_, and once over plain text. setPaths and setTargetTag shape the result:
 * parse returns ParsedElement trees for the elements found under the path, and getAttributes then
 * holds the target tag's attributes. With no path, the single root comes back whole and
 * getAttributes is null. Text input must fail with XmlParseException.
 */
package net.calteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvenex.BrightLight.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/** The binary Android XML parser, on the compiled manifest inside the resource table aapt wrote. */
@RunWith(RobolectricTestRunner.class)
public class AndroidXmlParserTest {

    private static List<ParsedElement> parseManifest(AndroidXmlParser parser) throws Exception {
        // The zip closes when this returns, so parse must read the whole stream first. The
        // relative path needs the resource table built beforehand.
        try (ZipFile table = new ZipFile("target/resources.ap_")) {
            InputStream manifest = table.getInputStream(table.getEntry("AndroidManifest.xml"));
            return parser.parse(new InputSource(manifest));
        }
    }

    @Test
    public void passesOnTheElementsInsideThePathAndCapturesTheTargetsAttributes() throws Exception {
        AndroidXmlParser parser = new AndroidXmlParser();
        parser.setPaths("manifest", "application");
        parser.setTargetTag("uses-sdk");
        List<ParsedElement> components = parseManifest(parser);

        // 16 is the count of elements directly under application in the app's manifest, so it
        // changes whenever one is added there.
        assertEquals(16, components.size());
        ParsedElement launcher = components.get(0);
        assertEquals("activity", launcher.getName());
        assertEquals("com.elvenex.brightlight.home.WelcomeActivity", launcher.getAttributes().get("name"));
        // Element attributes are keyed by local name without the android: prefix, while the target
        // tag's map below keeps the prefix.
        assertEquals("true", launcher.getAttributes().get("exported"));
        assertEquals("intent-filter", launcher.getChildren().get(0).getName());
        assertEquals("action", launcher.getChildren().get(0).getChildren().get(0).getName());
        assertEquals("21", parser.getAttributes().get("android:minSdkVersion"));
        assertEquals("33", parser.getAttributes().get("android:targetSdkVersion"));
    }

    @Test
    public void withNoPathEveryElementIsPassedOn() throws Exception {
        AndroidXmlParser parser = new AndroidXmlParser();
        List<ParsedElement> top = parseManifest(parser);
        assertEquals(1, top.size());
        assertEquals("manifest", top.get(0).getName());
        // String values come back as their text, typed ones and references as before.
        assertEquals("com.elvenex.BrightLight", top.get(0).getAttributes().get("package"));
        assertEquals("1.0", top.get(0).getAttributes().get("versionName"));
        assertEquals("1", top.get(0).getAttributes().get("versionCode"));
        assertEquals("uses-sdk", top.get(0).getChildren().get(0).getName());
        ParsedElement application = top.get(0).getChildren().get(top.get(0).getChildren().size() - 1);
        // A resource reference comes back as @ followed by the decimal id.
        assertEquals("@" + R.string.app_name, application.getAttributes().get("label"));
        assertEquals(null, parser.getAttributes());
    }

    @Test
    public void inputThatIsNotBinaryXmlFails() {
        try {
            new AndroidXmlParser().parse(new InputSource(
                    new ByteArrayInputStream("<manifest/>".getBytes(StandardCharsets.UTF_8))));
            // fail throws AssertionError, which catch (Exception) does not catch, so a parse that
            // returns normally fails the test.
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof XmlParseException);
        }
    }
}
