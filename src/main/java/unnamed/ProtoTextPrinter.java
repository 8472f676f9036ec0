/*
 * Renders a message as indented text by reflecting over its declared accessor methods.
 * printMessage finds fields from get, has and set method names, skips values it judges unset, and
 * passes each remaining value to appendField. appendField turns the CamelCase name into snake_case
 * and writes it as a scalar, a quoted escaped string, a nested block or a key/value block. Nested
 * messages recurse at two more spaces of indent, and unknown fields come last, printed by number.
 */
package unnamed;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Prints a message as indented text by reflecting over its generated accessors.
 */
public abstract class ProtoTextPrinter {

  public static final char[] SPACES = new char[80];
  static {
    Arrays.fill(SPACES, ' ');
  }

  public static void appendIndent(int depth, StringBuilder builder) {
    while (depth > 0) {
      // Deep indents are copied in chunks of at most 80; a depth of 170 appends 80, then 80, then
      // 10 spaces.
      int n = depth <= 80 ? depth : 80;
      builder.append(SPACES, 0, n);
      depth -= n;
    }
  }

  public static void appendField(StringBuilder builder, int depth, String name, Object value) {
    // A list becomes one line per element and a map one key/value block per entry, all under the
    // same name and depth.
    if (value instanceof List) {
      for (Object item : (List<?>) value) {
        appendField(builder, depth, name, item);
      }
      return;
    }
    if (value instanceof Map) {
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        appendField(builder, depth, name, entry);
      }
      return;
    }
    builder.append('\n');
    appendIndent(depth, builder);
    // Lower-cases the first character and puts an underscore before each later uppercase one, so
    // "FooBar" becomes "foo_bar" and "URL" becomes "u_r_l".
    if (!name.isEmpty()) {
      StringBuilder renamed = new StringBuilder();
      renamed.append(Character.toLowerCase(name.charAt(0)));
      for (int i = 1; i < name.length(); i++) {
        char c = name.charAt(i);
        if (Character.isUpperCase(c)) {
          renamed.append("_");
        }
        renamed.append(Character.toLowerCase(c));
      }
      name = renamed.toString();
    }
    builder.append(name);
    if (value instanceof String) {
      builder.append(": \"");
      // Strings go through UTF-8 bytes so they are escaped the same way as ByteString values.
      builder.append(TextEscaper.escape(
          new ByteString(((String) value).getBytes(Charsets.UTF_8))));
      builder.append('"');
      return;
    }
    if (value instanceof ByteString) {
      builder.append(": \"");
      builder.append(TextEscaper.escape((ByteString) value));
      builder.append('"');
      return;
    }
    if (value instanceof ProtoMessage) {
      builder.append(" {");
      printMessage((ProtoMessage) value, builder, depth + 2);
      builder.append("\n");
      appendIndent(depth, builder);
      builder.append("}");
      return;
    }
    if (value instanceof Map.Entry) {
      builder.append(" {");
      Map.Entry<?, ?> entry = (Map.Entry<?, ?>) value;
      appendField(builder, depth + 2, "key", entry.getKey());
      appendField(builder, depth + 2, "value", entry.getValue());
      builder.append("\n");
      appendIndent(depth, builder);
      builder.append("}");
      return;
    }
    builder.append(": ");
    builder.append(value);
  }

  public static void printMessage(ProtoMessage message, StringBuilder builder, int depth) {
    Set<String> setters = new HashSet<>();
    Map<String, Method> hasMethods = new HashMap<>();
    TreeMap<String, Method> getters = new TreeMap<>();  // Use a TreeMap to get fields in order.

    // Only non-static methods declared on the message class itself count. Set names are kept
    // whatever their visibility or parameters, while has and get methods must be public and take
    // no parameters.
    for (Method method : message.getClass().getDeclaredMethods()) {
      if (!Modifier.isStatic(method.getModifiers()) && method.getName().length() >= 3) {
        if (method.getName().startsWith("set")) {
          setters.add(method.getName());
        } else if (Modifier.isPublic(method.getModifiers())
            && method.getParameterTypes().length == 0) {
          if (method.getName().startsWith("has")) {
            hasMethods.put(method.getName(), method);
          } else if (method.getName().startsWith("get")) {
            getters.put(method.getName(), method);
          }
        }
      }
    }

    for (Map.Entry<String, Method> entry : getters.entrySet()) {
      String name = entry.getKey().substring(3);
      // getItemsList returning List prints as repeated field items. Names ending in OrBuilderList
      // skip this branch and fall through to the setter check.
      if (name.endsWith("List") && !name.endsWith("OrBuilderList") && !name.equals("List")) {
        Method method = entry.getValue();
        if (method != null && method.getReturnType().equals(List.class)) {
          appendField(builder, depth, name.substring(0, name.length() - 4),
              ProtoMessage.invoke(method, message));
          continue;
        }
      }
      // getTagsMap, when it is public, returns Map and is not deprecated, prints as map field
      // tags.
      if (name.endsWith("Map") && !name.equals("Map")) {
        Method method = entry.getValue();
        if (method != null && method.getReturnType().equals(Map.class)
            && !method.isAnnotationPresent(Deprecated.class)
            && Modifier.isPublic(method.getModifiers())) {
          appendField(builder, depth, name.substring(0, name.length() - 3),
              ProtoMessage.invoke(method, message));
          continue;
        }
      }
      // A getter with no matching setter is not treated as a field.
      if (!setters.contains("set" + name)) {
        continue;
      }

      // getNameBytes is skipped when getName also exists, so a string field prints only once.
      if (name.endsWith("Bytes") && getters.containsKey("get" + name.substring(0,
          name.length() - 5))) {
        continue;
      }

      Method getter = entry.getValue();
      Method hasser = hasMethods.get("has" + name);
      if (getter == null) {
        continue;
      }

      Object value = ProtoMessage.invoke(getter, message);
      boolean valueIsDefault = true;
      // Without a has method, a value counts as unset when it equals its zero: false, 0, +0.0 by
      // raw bits (so -0.0 prints), an empty string or empty bytes, the instance its own
      // dispatch(6) returns, or the enum with ordinal 0. Any other type, such as Long, always
      // prints.
      if (hasser == null) {
        if (value instanceof Boolean) {
          valueIsDefault = !(Boolean) value;
        } else if (value instanceof Integer) {
          valueIsDefault = (Integer) value == 0;
        } else if (value instanceof Float) {
          valueIsDefault = Float.floatToRawIntBits((Float) value) == 0;
        } else if (value instanceof Double) {
          valueIsDefault = Double.doubleToRawLongBits((Double) value) == 0;
        } else if (value instanceof String) {
          valueIsDefault = value.equals("");
        } else if (value instanceof ByteString) {
          valueIsDefault = value.equals(ByteString.EMPTY);
        } else if (value instanceof MessageLite) {
          valueIsDefault = value == ((ProtoMessage) value).dispatch(6);
        } else if (value instanceof Enum) {
          valueIsDefault = ((Enum<?>) value).ordinal() == 0;
        } else {
          valueIsDefault = false;
        }
      } else {
        // With a has method, that method alone decides, and the value prints only when it reports
        // true.
        valueIsDefault = !(Boolean) ProtoMessage.invoke(hasser, message);
      }
      if (!valueIsDefault) {
        appendField(builder, depth, name, value);
      }
    }

    // Unknown fields are printed under their field number (tag >>> 3).
    UnknownFieldSet unknownFields = message.unknownFields;
    if (unknownFields != null) {
      // A tag of 26 shifts to field number 3 and prints under the name "3".
      for (int i = 0; i < unknownFields.count; i++) {
        appendField(builder, depth, String.valueOf(unknownFields.tags[i] >>> 3),
            unknownFields.values[i]);
      }
    }
  }
}
