package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The CLSS XML dialect: one tree shape for every command and reply.
 * <pre>
 * command: &lt;cmd&gt;&lt;request operationID="1" name="GetCapability" serviceType="0"&gt; params &lt;/request&gt;&lt;/cmd&gt;
 * reply:   &lt;cmd&gt;&lt;response operationID="2" serviceType="0" response="1" responseDetail="0"
 *                    jobID="00000002" ijoperationID="0"&gt; values &lt;/response&gt;&lt;/cmd&gt;
 * </pre>
 * Params and values are elements named after the fields they fill: a scalar holds its text
 * (booleans 1/0), an array holds one &lt;item&gt; per element, an object holds its own fields.
 * Print capability and print configuration keep their values in &lt;section type="1|2"&gt;
 * (1 = CS, 2 = LF).
 */
public class CLSSXml {

    /** One element of a parsed document. */
    public static class Node {
        public final String name;
        public final Map<String, String> attrs = new LinkedHashMap<>();
        public final List<Node> children = new ArrayList<>();
        public String text = "";

        Node(String name) {
            this.name = name;
        }

        /** First child of that name, or null. */
        public Node child(String childName) {
            for (Node n : children) {
                if (n.name.equals(childName)) {
                    return n;
                }
            }
            return null;
        }

        /** First element of that name in this subtree (this one included), or null. */
        public Node find(String nodeName) {
            if (name.equals(nodeName)) {
                return this;
            }
            for (Node n : children) {
                Node found = n.find(nodeName);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        public String attr(String key) {
            return attrs.get(key);
        }

        public int intAttr(String key, int def) {
            String v = attrs.get(key);
            if (v == null) {
                return def;
            }
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private CLSSXml() {
    }

    public static Node parse(String xml) throws CLSS_Exception {
        return parse(xml, Xml.newPullParser());
    }

    /** Parses with the parser given (a program outside Android passes its own). */
    public static Node parse(String xml, XmlPullParser parser) throws CLSS_Exception {
        if (xml == null) {
            throw new CLSS_Exception("no xml");
        }
        try {
            parser.setInput(new StringReader(xml));
            List<Node> stack = new ArrayList<>();
            Node root = null;
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    Node n = new Node(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        n.attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    if (stack.isEmpty()) {
                        root = n;
                    } else {
                        stack.get(stack.size() - 1).children.add(n);
                    }
                    stack.add(n);
                } else if (ev == XmlPullParser.TEXT && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).text += parser.getText();
                } else if (ev == XmlPullParser.END_TAG) {
                    stack.remove(stack.size() - 1);
                }
            }
            if (root == null) {
                throw new CLSS_Exception("empty xml");
            }
            return root;
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            throw new CLSS_Exception(e.toString());
        }
    }

    /** The &lt;request&gt; or &lt;response&gt; element of a command or reply. */
    public static Node body(Node root, String name) throws CLSS_Exception {
        Node n = root.find(name);
        if (n == null) {
            throw new CLSS_Exception("no " + name);
        }
        return n;
    }

    /** The &lt;section&gt; of that caps type in a reply. */
    public static Node section(Node response, int capsType) throws CLSS_Exception {
        for (Node n : response.children) {
            if (n.name.equals("section") && n.intAttr("type", -1) == capsType) {
                return n;
            }
        }
        throw new CLSS_Exception("no section " + capsType);
    }

    /** Sets the fields of target named by the child elements of values. */
    public static void fill(Node values, Object target) throws CLSS_Exception {
        for (Node n : values.children) {
            Field f = field(target.getClass(), n.name);
            if (f == null) {
                continue;
            }
            try {
                f.setAccessible(true);
                f.set(target, value(n, f.getType()));
            } catch (IllegalAccessException | RuntimeException e) {
                throw new CLSS_Exception(n.name + ": " + e);
            }
        }
    }

    private static Field field(Class<?> clz, String name) {
        for (Class<?> c = clz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (!Modifier.isStatic(f.getModifiers())) {
                    return f;
                }
            } catch (NoSuchFieldException ignore) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Object value(Node n, Class<?> type) throws CLSS_Exception, IllegalAccessException {
        String t = n.text.trim();
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(t);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(t);
        } else if (type == boolean.class || type == Boolean.class) {
            return "1".equals(t) || "true".equalsIgnoreCase(t);
        } else if (type == String.class) {
            return n.text;
        } else if (type.isArray()) {
            List<Node> items = new ArrayList<>();
            for (Node c : n.children) {
                if (c.name.equals("item")) {
                    items.add(c);
                }
            }
            Object array = Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, value(items.get(i), type.getComponentType()));
            }
            return array;
        } else {
            Object o;
            try {
                o = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new CLSS_Exception(type + ": " + e);
            }
            fill(n, o);
            return o;
        }
    }

    /** Writes every non-null, non-static field of source as elements (the inverse of fill). */
    public static void write(StringBuilder sb, Object source) {
        for (Class<?> c = source.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object v = f.get(source);
                    if (v != null) {
                        element(sb, f.getName(), v);
                    }
                } catch (IllegalAccessException ignore) {
                    // not readable: not written
                }
            }
        }
    }

    /** Writes one value as an element of that name. */
    private static void element(StringBuilder sb, String name, Object v) {
        sb.append('<').append(name).append('>');
        if (v instanceof Boolean) {
            sb.append(((Boolean) v) ? "1" : "0");
        } else if (v instanceof Number || v instanceof String) {
            sb.append(escape(v.toString()));
        } else if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                Object item = Array.get(v, i);
                if (item != null) {
                    element(sb, "item", item);
                }
            }
        } else {
            write(sb, v);
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
