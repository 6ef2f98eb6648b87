package co.mellevel.lib.strongswan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the connection settings handed to charon as dotted keys ("connection.server") and
 * writes them in strongSwan's settings syntax: a section per key part, values quoted, e.g.
 * <pre>connection {
 * server = "vpn.example"
 * }</pre>
 * A null value leaves the key out.
 */
public class SettingsWriter {
    private final Section root = new Section();

    public SettingsWriter setValue(String key, String value) {
        String[] parts = key.split("\\.");
        Section section = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Section child = section.sections.get(parts[i]);
            if (child == null) {
                child = new Section();
                section.sections.put(parts[i], child);
            }
            section = child;
        }
        String name = parts[parts.length - 1];
        if (value == null) {
            section.values.remove(name);
        } else {
            section.values.put(name, value);
        }
        return this;
    }

    public SettingsWriter setValue(String key, Integer value) {
        return setValue(key, value == null ? null : value.toString());
    }

    public SettingsWriter setValue(String key, Boolean value) {
        return setValue(key, value == null ? null : (value ? "1" : "0"));
    }

    public String serialize() {
        StringBuilder builder = new StringBuilder();
        write(builder, root);
        return builder.toString();
    }

    private static void write(StringBuilder builder, Section section) {
        for (Map.Entry<String, String> entry : section.values.entrySet()) {
            builder.append(entry.getKey()).append(" = \"")
                    .append(entry.getValue().replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\"\n");
        }
        for (Map.Entry<String, Section> entry : section.sections.entrySet()) {
            builder.append(entry.getKey()).append(" {\n");
            write(builder, entry.getValue());
            builder.append("}\n");
        }
    }

    private static class Section {
        final Map<String, String> values = new LinkedHashMap<>();
        final Map<String, Section> sections = new LinkedHashMap<>();
    }
}
