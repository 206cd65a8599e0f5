import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Maven Central's kotlin-parcelize-compiler is built for kotlin-compiler-embeddable, whose
 * IntelliJ classes live under org.jetbrains.kotlin.com.intellij; kotlin-maven-plugin runs the
 * plain kotlin-compiler, where they are com.intellij. This rewrites the plugin jar to the plain
 * names so that kotlinc can load it with -Xplugin. Run by the build:
 * java -cp (asm-commons) build/UnshadeKotlinPlugin.java (plugin jar) (output jar)
 */
public class UnshadeKotlinPlugin {
    private static final String SHADED = "org/jetbrains/kotlin/com/intellij/";

    public static void main(String[] args) throws IOException {
        File in = new File(args[0]);
        File out = new File(args[1]);
        if (out.exists() && out.lastModified() >= in.lastModified()) {
            return;
        }
        Remapper remapper = new Remapper() {
            @Override
            public String map(String internalName) {
                return internalName.startsWith(SHADED)
                        ? "com/intellij/" + internalName.substring(SHADED.length()) : internalName;
            }
        };
        try (ZipFile zip = new ZipFile(in); ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                byte[] bytes;
                try (InputStream is = zip.getInputStream(entry)) {
                    bytes = is.readAllBytes();
                }
                if (entry.getName().endsWith(".class")) {
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                zos.putNextEntry(new ZipEntry(entry.getName()));
                zos.write(bytes);
                zos.closeEntry();
            }
        }
    }
}
