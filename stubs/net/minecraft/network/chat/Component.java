// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component: only what Squall and its example call.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * A piece of text: literal, or a translation key resolved through every
 * assets/&lt;namespace&gt;/lang/en_us.json on the classpath, showing the key when none has it.
 */
public class Component {
    /**
     * Loaded on first lookup and then kept for good; the game instead reloads its language table
     * when resources reload, reading the chosen language over en_us.
     */
    private static Map<String, String> lang;

    private final String key;
    private final String text;
    private final Object[] args;

    private Component(String key, String text, Object[] args) {
        this.key = key;
        this.text = text;
        this.args = args;
    }

    public static Component m_237115_(String key) {
        return new Component(key, null, new Object[0]);
    }

    public static Component m_237110_(String key, Object... args) {
        return new Component(key, null, args);
    }

    public static Component m_237113_(String text) {
        return new Component(null, text, null);
    }

    public static Component m_237119_() {
        return m_237113_("");
    }

    /** The text as shown, translated and with its arguments filled in. */
    public String getString() {
        if (key == null) {
            return text;
        }
        String format = lang().get(key);
        if (format == null) {
            return key;
        }
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        }
        try {
            // This uses Java's full format syntax, while the game parses only %s, %n$s and %%
            // itself, and it turns component arguments into flat strings where the game keeps them
            // as styled parts.
            return String.format(format, shown);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    private static synchronized Map<String, String> lang() {
        if (lang == null) {
            Map<String, String> found = new HashMap<>();
            try {
                Enumeration<URL> roots = Component.class.getClassLoader().getResources("assets");
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    if (root.getProtocol().equals("jar")) {
                        JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                        for (JarEntry entry : jar.stream().toList()) {
                            if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                                read(jar.getInputStream(entry), found);
                            }
                        }
                    } else if (root.getProtocol().equals("file")) {
                        try (Stream<Path> spaces = Files.list(Paths.get(root.toURI()))) {
                            for (Path file : spaces.map(p -> p.resolve("lang/en_us.json")).toList()) {
                                if (Files.isRegularFile(file)) {
                                    read(Files.newInputStream(file), found);
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            lang = found;
        }
        return lang;
    }

    private static void read(InputStream in, Map<String, String> into) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                into.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }
}
