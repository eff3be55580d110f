// Stand-in for the game's backend server (used by tests and the start command): the little JSON it needs.
// Writes maps, lists, strings, numbers, booleans and null; reads only string lists and {"key":number} maps.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Json {
    private static final String STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";
    private static final Pattern ITEM = Pattern.compile(STRING + "|(-?\\d[\\d.eE+-]*)");
    private static final Pattern MEMBER = Pattern.compile(STRING + "\\s*:\\s*\"?(-?\\d+)");

    private Json() {
    }

    /** An ordered JSON object from key/value pairs: obj("a", 1, "b", "x"). Values may be null. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** JSON text; everything outside printable ASCII is escaped, so any reader charset works. */
    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(value, sb);
        return sb.toString();
    }

    private static void write(Object v, StringBuilder sb) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                string(String.valueOf(e.getKey()), sb);
                sb.append(':');
                write(e.getValue(), sb);
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection<?> c) {
            sb.append('[');
            String sep = "";
            for (Object o : c) {
                sb.append(sep);
                write(o, sb);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            string(v.toString(), sb);
        }
    }

    private static void string(String s, StringBuilder sb) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }

    /** The string (or bare number) items of an array text such as ["a","b"] or [1,2]; junk is skipped. */
    static List<String> strings(String json) {
        List<String> out = new ArrayList<>();
        Matcher m = ITEM.matcher(json == null ? "" : json);
        while (m.find()) out.add(m.group(1) != null ? unescape(m.group(1)) : m.group(2));
        return out;
    }

    /** The number-valued members of a flat object text such as {"en":3}. */
    static Map<String, Integer> ints(String json) {
        Map<String, Integer> out = new LinkedHashMap<>();
        Matcher m = MEMBER.matcher(json == null ? "" : json);
        while (m.find()) out.put(unescape(m.group(1)), Integer.parseInt(m.group(2)));
        return out;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> {
                    if (i + 4 < s.length()) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                }
                default -> sb.append(n);
            }
        }
        return sb.toString();
    }
}
