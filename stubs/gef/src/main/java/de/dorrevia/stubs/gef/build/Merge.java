package de.dorrevia.stubs.gef.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Build step of stubs/gef: merges the members of each class XAdditions (compiled in this module,
 * a subclass of the served class X) into a copy of X, and writes copies of the served jars with
 * the merged classes and without the signature files that no longer fit.
 *
 * <p>Arguments: the classes folder, then pairs of served jar and jar to write. An added member
 * that calls one added to another class names that class's additions (a cast to XAdditions);
 * such names stand for X in the merged code.
 *
 * <p>A field of the additions that X already has (a private one that the added code uses) is not
 * copied; a method that X already has is renamed to name$served, and the added method's
 * super call goes to it. Other super calls go to X's superclass. Where an added getter replaces a
 * constant that the served code inlined, the served code of that class reads the getter.
 */
public final class Merge {

    /** class, inlined constant, getter that replaces it in the served instance methods */
    private static final Object[][] CONSTANT_GETTERS = {
        { "org/eclipse/gef/SnapToGeometry", Double.valueOf(5.0001d), "getThreshold", "()D" },
    };

    /** additions class -> served class */
    private static final Map<String, String> NAMES = new HashMap<>();

    private Merge() {
    }

    public static void main(String[] args) throws IOException {
        File classes = new File(args[0]);
        Map<String, ClassNode> additions = new HashMap<>();
        File[] files = new File(classes, "de/dorrevia/stubs/gef").listFiles();
        for (File f : files) {
            if (f.getName().endsWith("Additions.class")) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(f.toPath())).accept(node, ClassReader.SKIP_FRAMES);
                additions.put(node.superName, node);
            }
        }
        for (ClassNode node : additions.values()) {
            NAMES.put(node.name, node.superName);
        }
        Set<String> merged = new HashSet<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            copy(new File(args[i]), new File(args[i + 1]), additions, merged);
        }
        if (!merged.containsAll(additions.keySet())) {
            Set<String> missing = new HashSet<>(additions.keySet());
            missing.removeAll(merged);
            throw new IllegalStateException("no served class for the additions to " + missing);
        }
    }

    private static void copy(File served, File target, Map<String, ClassNode> additions, Set<String> merged)
            throws IOException {
        try (ZipFile in = new ZipFile(served);
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            Enumeration<? extends ZipEntry> entries = in.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.startsWith("META-INF/") && name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) {
                    continue;
                }
                byte[] data;
                try (InputStream s = in.getInputStream(entry)) {
                    data = s.readAllBytes();
                }
                if (name.equals("META-INF/MANIFEST.MF")) {
                    data = mainSection(data);
                } else if (name.endsWith(".class")) {
                    String className = name.substring(0, name.length() - ".class".length());
                    ClassNode add = additions.get(className);
                    if (add != null) {
                        data = merge(data, add);
                        merged.add(className);
                    }
                }
                out.putNextEntry(new ZipEntry(name));
                out.write(data);
                out.closeEntry();
            }
        }
    }

    /** The manifest without the per-entry digests of the signature. */
    private static byte[] mainSection(byte[] manifest) {
        String text = new String(manifest, StandardCharsets.UTF_8).replace("\r\n", "\n");
        int end = text.indexOf("\n\n");
        return ((end < 0 ? text : text.substring(0, end + 1)).replace("\n", "\r\n")).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] merge(byte[] servedClass, ClassNode add) {
        ClassNode target = new ClassNode();
        new ClassReader(servedClass).accept(target, 0);
        for (Object[] c : CONSTANT_GETTERS) {
            if (c[0].equals(target.name)) {
                readGetter(target, c[1], (String) c[2], (String) c[3]);
            }
        }
        Set<String> fields = new HashSet<>();
        for (FieldNode f : target.fields) {
            fields.add(f.name);
        }
        for (FieldNode f : add.fields) {
            if (!fields.contains(f.name)) {
                target.fields.add(new FieldNode(f.access, f.name, f.desc, f.signature, f.value));
            }
        }
        Set<String> renamed = new HashSet<>();
        List<MethodNode> added = new ArrayList<>();
        for (MethodNode m : add.methods) {
            if (m.name.equals("<init>") || m.name.equals("<clinit>")) {
                continue;
            }
            for (MethodNode t : target.methods) {
                if (t.name.equals(m.name) && t.desc.equals(m.desc)) {
                    t.name = t.name + "$served";
                    t.access = (t.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PRIVATE;
                    renamed.add(m.name + m.desc);
                }
            }
            added.add(m);
        }
        for (MethodNode m : added) {
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode mi) {
                    if (NAMES.containsKey(mi.owner)) {
                        mi.owner = NAMES.get(mi.owner);
                    } else if (mi.getOpcode() == Opcodes.INVOKESPECIAL && mi.owner.equals(target.name)
                            && !mi.name.equals("<init>")) {
                        if (renamed.contains(mi.name + mi.desc)) {
                            mi.name = mi.name + "$served";
                        } else {
                            mi.owner = target.superName;
                        }
                    }
                } else if (insn instanceof FieldInsnNode fi && NAMES.containsKey(fi.owner)) {
                    fi.owner = NAMES.get(fi.owner);
                } else if (insn instanceof TypeInsnNode ti && NAMES.containsKey(ti.desc)) {
                    ti.desc = NAMES.get(ti.desc);
                }
            }
            if (m.localVariables != null) {
                for (LocalVariableNode v : m.localVariables) {
                    v.desc = v.desc.replace("L" + add.name + ";", "L" + target.name + ";");
                }
            }
            target.methods.add(m);
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    /** In the served instance methods, the inlined constant is read from the getter instead. */
    private static void readGetter(ClassNode target, Object constant, String getter, String desc) {
        for (MethodNode m : target.methods) {
            if ((m.access & Opcodes.ACC_STATIC) != 0) {
                continue;
            }
            InsnList insns = m.instructions;
            for (AbstractInsnNode insn : insns.toArray()) {
                if (insn instanceof LdcInsnNode ldc && constant.equals(ldc.cst)) {
                    insns.insertBefore(insn, new VarInsnNode(Opcodes.ALOAD, 0));
                    insns.set(insn, new MethodInsnNode(Opcodes.INVOKEVIRTUAL, target.name, getter, desc, false));
                }
            }
        }
    }

}
