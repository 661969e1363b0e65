/*
 * Reads the whole source into a String first, then parses it by recursive descent over one
 * position and a line counter. parseStream loops over entries. parseValue chooses a list, a map or
 * a word by the first non-space character and recurses for nested values. parseWord reads bare or
 * quoted words. Every step calls skipSpace first. ensureConfigFormatOnWord works the other way,
 * writing a word so that parseWord reads it back unchanged.
 */
package amazon.platform.config;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Parses the config file format. A file is a series of entries "fullKey = value;". A value is a
 * word, a list "( a, b )" that becomes a Vector, or a map "{ k = v; }" that becomes a Map, nested
 * freely. A bare word holds letters, digits and the characters of WORD_CHARS; any other text is
 * double-quoted, with backslash escapes. "#" starts a comment that runs to the end of the line.
 * A syntax error throws AppConfigException naming the source and the line.
 */
final class PropertyListParser {
    /** Characters that may stand in a bare word beside letters and digits. */
    private static final String WORD_CHARS = ".*+-_/$@:^";

    private final String text_;
    private final String sourceName_;
    /**
     * Index of the next unread character; it only moves forward.
     */
    private int position_;
    /**
     * Line of position_, counting from 1. It is raised for each newline passed in white space or
     * inside quotes, and is used only in error messages.
     */
    private int line_ = 1;

    private PropertyListParser(Reader reader, String sourceName) throws IOException {
        StringBuffer text = new StringBuffer();
        char[] buffer = new char[4096];
        int count;

        // Reads in 4096-char chunks until the end of the stream; the reader is left open here, and
        // parsePath closes it.
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
        }
        text_ = text.toString();
        sourceName_ = sourceName;
    }

    /**
     * @return the entries of the stream as Pair objects, in their order
     */
    static List parseStream(Reader reader, String sourceName) throws IOException {
        PropertyListParser parser = new PropertyListParser(reader, sourceName);
        List pairs = new ArrayList();

        // The loop ends at the end of the text after the last ';'; anything left that is not a
        // complete "key = value;" entry throws.
        while (parser.skipSpace()) {
            String key = parser.parseWord();

            parser.expect('=');
            Object value = parser.parseValue();
            parser.expect(';');
            pairs.add(new Pair(key, value));
        }
        return pairs;
    }

    /**
     * @return the entries of the file as Pair objects, in their order
     * @throws java.io.FileNotFoundException if the file is missing
     */
    static List parsePath(String path) throws IOException {
        Reader reader = new FileReader(path);

        try {
            return parseStream(reader, path);
        } finally {
            reader.close();
        }
    }

    /**
     * @return the entries of the file, full key to value
     */
    static Map parsePathToMap(String path) throws IOException {
        // A HashMap, so entry order is lost and a key given twice keeps its last value.
        Map result = new HashMap();

        for (Iterator i = parsePath(path).iterator(); i.hasNext(); ) {
            Pair pair = (Pair) i.next();
            result.put(pair.key, pair.value);
        }
        return result;
    }

    /**
     * Parses one value, such as a command-line argument "(a.cfg, b.cfg)" or "{a=1;}".
     */
    static Object parseObject(String text) throws IOException {
        PropertyListParser parser = new PropertyListParser(new StringReader(text), text);
        Object value = parser.parseValue();

        // Text after the value, such as "a b", is an error rather than being ignored.
        if (parser.skipSpace()) {
            throw parser.error("end of value expected");
        }
        return value;
    }

    /**
     * @return word as it is when it reads back as one bare word, else quoted and escaped
     */
    static String ensureConfigFormatOnWord(String word) {
        // A word with no characters is never bare, since parseWord throws on a bare word of length
        // zero, so it comes out quoted.
        boolean bare = word.length() > 0;

        for (int i = 0; bare && i < word.length(); i++) {
            bare = isWordChar(word.charAt(i));
        }
        if (bare) {
            return word;
        }

        StringBuffer quoted = new StringBuffer("\"");

        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);

            // Only the quote and the backslash are escaped; a newline stays literal, and parseWord
            // reads it back and counts the line.
            if (c == '"' || c == '\\') {
                quoted.append('\\');
            }
            quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || WORD_CHARS.indexOf(c) != -1;
    }

    /**
     * Skips white space and comments.
     *
     * @return true if text is left
     */
    private boolean skipSpace() {
        while (position_ < text_.length()) {
            char c = text_.charAt(position_);

            // A '#' also ends a word, since it is not a word character: "abc#x" reads as the word
            // abc followed by a comment.
            if (c == '#') {
                while (position_ < text_.length() && text_.charAt(position_) != '\n') {
                    position_++;
                }
            } else if (Character.isWhitespace(c)) {
                if (c == '\n') {
                    line_++;
                }
                position_++;
            } else {
                return true;
            }
        }
        return false;
    }

    private Object parseValue() {
        if (skipSpace() && text_.charAt(position_) == '(') {
            position_++;
            Vector list = new Vector();

            // An empty list "()" is allowed, but "(a,)" is not: the next parseValue meets ')' and
            // parseWord throws "value expected".
            if (skipSpace() && text_.charAt(position_) == ')') {
                position_++;
                return list;
            }
            while (true) {
                list.add(parseValue());
                if (!skipSpace() || (text_.charAt(position_) != ',' && text_.charAt(position_) != ')')) {
                    throw error("',' or ')' expected");
                }
                // Steps past the separator; a ',' loops for the next element and a ')' ends the
                // list, so "( a, b )" gives [a, b].
                if (text_.charAt(position_++) == ')') {
                    return list;
                }
            }
        }
        if (skipSpace() && text_.charAt(position_) == '{') {
            position_++;
            // LinkedHashMap keeps map keys in file order; a repeated key keeps its first position
            // and takes the last value.
            Map map = new LinkedHashMap();

            // Loops until '}'. Text that ends first, as in "{a=1", makes expect or parseWord
            // throw.
            while (!(skipSpace() && text_.charAt(position_) == '}')) {
                String key = parseWord();

                expect('=');
                map.put(key, parseValue());
                expect(';');
            }
            position_++;
            return map;
        }
        return parseWord();
    }

    private String parseWord() {
        if (!skipSpace()) {
            throw error("value expected");
        }
        int start = position_;

        if (text_.charAt(position_) != '"') {
            while (position_ < text_.length() && isWordChar(text_.charAt(position_))) {
                position_++;
            }
            if (position_ == start) {
                throw error("value expected");
            }
            return text_.substring(start, position_);
        }

        StringBuffer word = new StringBuffer();

        position_++;
        while (true) {
            if (position_ >= text_.length()) {
                throw error("unterminated quoted string");
            }
            char c = text_.charAt(position_++);

            if (c == '"') {
                return word.toString();
            }
            // \n, \t and \r become control characters, and any other escaped character stands for
            // itself, so \" gives a quote. A lone backslash at the end is appended, and the next
            // pass throws "unterminated".
            if (c == '\\' && position_ < text_.length()) {
                c = text_.charAt(position_++);
                c = (c == 'n') ? '\n' : (c == 't') ? '\t' : (c == 'r') ? '\r' : c;
            } else if (c == '\n') {
                line_++;
            }
            word.append(c);
        }
    }

    private void expect(char c) {
        if (!skipSpace() || text_.charAt(position_) != c) {
            throw error("'" + c + "' expected");
        }
        position_++;
    }

    private AppConfigException error(String message) {
        String found = (position_ < text_.length()) ? "'" + text_.charAt(position_) + "'" : "end of input";

        return new AppConfigException(sourceName_ + ", line " + line_ + ": " + message + ", found " + found);
    }
}
