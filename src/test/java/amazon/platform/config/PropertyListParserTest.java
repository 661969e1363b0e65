/*
 * Feeds config text to PropertyListParser and checks the values it builds, the word-quoting
 * helper, and the source name and line number in its error messages. Most tests parse in-memory
 * text through the parse helper. The last one goes through files in a temporary folder and through
 * single-value parsing.
 */
package amazon.platform.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The config file format's rules and error paths.
 */
public class PropertyListParserTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Names the source test.cfg, which every syntax error message is expected to start with.
     */
    private static List parse(String text) throws Exception {
        return PropertyListParser.parseStream(new StringReader(text), "test.cfg");
    }

    @Test
    public void nestedValuesAndComments() throws Exception {
        List pairs = parse("# a comment\n"
            + "*.*.a = ( x, { k = ( 1, 2 ); m = { n = o; }; }, ( ) ); # after\n"
            + "prod.r1.b+ = $ROOT/a.b-c_d:e@f^g*h;\n"
            + "*.*.c={};\n");
        assertEquals(3, pairs.size());
        Pair a = (Pair) pairs.get(0);
        assertEquals("*.*.a", a.key);
        Vector list = (Vector) a.value;
        assertEquals("x", list.get(0));
        Map map = (Map) list.get(1);
        assertEquals(Arrays.asList(new String[] {"1", "2"}), map.get("k"));
        assertEquals("o", ((Map) map.get("m")).get("n"));
        // An empty ( ) becomes an empty Vector, just as {} below becomes an empty Map.
        assertEquals(new Vector(), list.get(2));
        assertEquals("prod.r1.b+", ((Pair) pairs.get(1)).key);
        // Unquoted words may hold $, /, ., -, _, :, @, ^ and *, and a key may end in +.
        assertEquals("$ROOT/a.b-c_d:e@f^g*h", ((Pair) pairs.get(1)).value);
        assertTrue(((Map) ((Pair) pairs.get(2)).value).isEmpty());
    }

    @Test
    public void quotedWordsRoundTrip() throws Exception {
        String[] words = {"plain", "two words", "", "say \"hi\"", "back\\slash", "semi;colon # not a comment",
                          "line\nbreak", "(paren)"};
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < words.length; i++) {
            // Each word passes through ensureConfigFormatOnWord, which must quote and escape it so
            // that spaces, quotes, backslashes, semicolons, #, newlines and parentheses survive
            // the parse.
            text.append("*.*.k" + i + " = " + PropertyListParser.ensureConfigFormatOnWord(words[i]) + ";\n");
        }
        List pairs = parse(text.toString());
        for (int i = 0; i < words.length; i++) {
            assertEquals(words[i], ((Pair) pairs.get(i)).value);
        }
        assertEquals("plain", PropertyListParser.ensureConfigFormatOnWord("plain"));
        // Inside quotes the escape \t reads back as a tab character.
        assertEquals("tab\there", ((Pair) parse("*.*.t = \"tab\\there\";").get(0)).value);
    }

    @Test
    public void syntaxErrorsNameSourceAndLine() throws Exception {
        String[] texts = {
            "*.*.a = b;\n\n*.*.c = d\n*.*.e = f;",
            "*.*.a = b;\n*.*.c d;",
            "*.*.a = ( x y );",
            "*.*.a = { k = v };",
            "*.*.a = \"open;",
            "*.*.a = ;",
        };
        // Holds one line number per text above, in the same order.
        int[] lines = {4, 2, 1, 1, 1, 1};
        for (int i = 0; i < texts.length; i++) {
            try {
                parse(texts[i]);
                fail("should not parse: " + texts[i]);
            } catch (AppConfigException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().startsWith("test.cfg, line " + lines[i] + ":"));
            }
        }
    }

    @Test
    public void pathsMapsAndSingleValues() throws Exception {
        String path = TestFiles.write(temp.getRoot(), "x.cfg", "*.*.a = 1;\n*.*.b = ( 2 );\n").getPath();
        assertEquals(2, PropertyListParser.parsePath(path).size());
        Map map = PropertyListParser.parsePathToMap(path);
        assertEquals("1", map.get("*.*.a"));
        assertEquals(Arrays.asList(new String[] {"2"}), map.get("*.*.b"));
        try {
            // A missing file surfaces as FileNotFoundException, not AppConfigException.
            PropertyListParser.parsePath(temp.getRoot() + "/missing.cfg");
            fail("missing file");
        } catch (FileNotFoundException expected) {
            // expected
        }

        // parseObject reads one value on its own: a list comes back equal to a List of strings,
        // and a map as a Map.
        assertEquals(Arrays.asList(new String[] {"a.cfg", "b.cfg"}), PropertyListParser.parseObject("(a.cfg, b.cfg)"));
        assertEquals("1", ((Map) PropertyListParser.parseObject("{a=1;}")).get("a"));
        try {
            // Text after the complete value is refused rather than ignored.
            PropertyListParser.parseObject("(a) b");
            fail("text after the value");
        } catch (AppConfigException expected) {
            // expected
        }
    }
}
