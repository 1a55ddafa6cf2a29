/*
 * Parses by recursive descent over one shared cursor, i. parse() calls value(), which skips
 * whitespace, picks a branch from the next character, and recurses for each member of an object or
 * array. string() and consume() move the cursor, and parse() then rejects any text left over.
 * write() walks Maps, Lists and Strings recursively.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in helper for the app's server (see StubServer): a small JSON reader and writer, so the
 * stand-in needs nothing but the JDK. Objects read as LinkedHashMap, arrays as ArrayList, numbers
 * as Long (or Double when they have a fraction or exponent).
 */
final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Throws IllegalArgumentException on text that is not one JSON value. */
    static Object parse(String text) {
        Json p = new Json(text);
        Object value = p.value();
        p.skipSpace();
        if (p.i != p.s.length())
            throw p.error("trailing text");
        return value;
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value instanceof Map<?, ?> map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : map.entrySet()) {
                out.append(sep);
                write(String.valueOf(e.getKey()), out);
                out.append(':');
                write(e.getValue(), out);
                sep = ",";
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int k = 0; k < list.size(); k++) {
                if (k > 0)
                    out.append(',');
                write(list.get(k), out);
            }
            out.append(']');
        } else if (value instanceof String str) {
            out.append('"');
            for (char c : str.toCharArray()) {
                if (c == '"' || c == '\\')
                    out.append('\\').append(c);
                else if (c < 0x20)
                    out.append(String.format("\\u%04x", (int) c));
                else
                    out.append(c);
            }
            out.append('"');
        } else {
            // StringBuilder.append(Object) writes "null" for a null value and toString() for
            // anything else, so Long 3 becomes 3 and Boolean.TRUE becomes true.
            out.append(value); // Number, Boolean or null
        }
    }

    private Object value() {
        skipSpace();
        if (i >= s.length())
            throw error("unexpected end");
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            i++;
            if (!consume('}')) {
                do {
                    skipSpace();
                    if (i >= s.length() || s.charAt(i) != '"')
                        throw error("expected a key");
                    String key = string();
                    if (!consume(':'))
                        throw error("expected ':'");
                    map.put(key, value());
                } while (consume(','));
                if (!consume('}'))
                    throw error("expected '}'");
            }
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            i++;
            if (!consume(']')) {
                do {
                    list.add(value());
                } while (consume(','));
                if (!consume(']'))
                    throw error("expected ']'");
            }
            return list;
        }
        if (c == '"')
            return string();
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, i)) {
                i += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
            i++;
        String number = s.substring(start, i);
        try {
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        } catch (NumberFormatException e) {
            throw error("bad value");
        }
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        i++; // the opening quote
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '"')
                return out.toString();
            if (c == '\\') {
                if (i >= s.length())
                    break;
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        if (i + 4 > s.length())
                            throw error("bad escape");
                        out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    // Any other escaped character stands for itself, so \" gives " and \/ gives /.
                    default -> out.append(e);
                }
            } else {
                out.append(c);
            }
        }
        throw error("unterminated string");
    }

    private boolean consume(char c) {
        skipSpace();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void skipSpace() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + i);
    }
}
