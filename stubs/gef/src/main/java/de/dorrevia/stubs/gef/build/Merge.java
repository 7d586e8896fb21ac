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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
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
 * super call goes to it (an abstract one is dropped, so the added method makes it concrete).
 * Other super calls go to X's superclass. Where an added getter replaces a constant that the
 * served code inlined, the served code of that class reads the getter.
 *
 * <p>Public and protected constructors of the additions that X lacks are added too (their super
 * call becomes a call of X's constructor); package-private ones only let the additions compile.
 * Additions to a final class X extend X's superclass and reach X's members through a cast of
 * this; they only add members. Additions to an interface X are an interface XAdditions extending
 * X; their constants are added to X. A class of the classes folder outside de.dorrevia.stubs (a
 * type newer than the served release, in one of the served packages) is added to the jar that
 * serves its package.
 */
public final class Merge {

    /** class, inlined constant, getter that replaces it in the served instance methods */
    private static final Object[][] CONSTANT_GETTERS = {
        { "org/eclipse/gef/SnapToGeometry", Double.valueOf(5.0001d), "getThreshold", "()D" },
        { "org/eclipse/gef/SnapToGuides", Double.valueOf(5.001d), "getThreshold", "()D" },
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
                additions.put(servedName(node), node);
            }
        }
        for (ClassNode node : additions.values()) {
            NAMES.put(node.name, servedName(node));
        }
        Map<String, File> newClasses = new TreeMap<>();
        collectNewClasses(classes, classes, newClasses);
        Set<String> merged = new HashSet<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            copy(new File(args[i]), new File(args[i + 1]), additions, newClasses, merged);
        }
        if (!merged.containsAll(additions.keySet())) {
            Set<String> missing = new HashSet<>(additions.keySet());
            missing.removeAll(merged);
            throw new IllegalStateException("no served class for the additions to " + missing);
        }
        if (!newClasses.isEmpty()) {
            throw new IllegalStateException("no served package for the classes " + newClasses.keySet());
        }
    }

    /**
     * The served type X of the additions XAdditions: the superclass, for an interface the
     * interface, and for a final X (which the additions can't extend) the class X beside the
     * superclass that the additions extend.
     */
    private static String servedName(ClassNode node) {
        if ((node.access & Opcodes.ACC_INTERFACE) != 0) {
            if (node.interfaces.size() != 1) {
                throw new IllegalStateException(node.name + " must extend exactly the served interface");
            }
            return node.interfaces.get(0);
        }
        String simple = node.name.substring(node.name.lastIndexOf('/') + 1);
        String served = simple.substring(0, simple.length() - "Additions".length());
        if (node.superName.endsWith("/" + served)) {
            return node.superName;
        }
        return node.superName.substring(0, node.superName.lastIndexOf('/') + 1) + served;
    }

    /** The class files outside de.dorrevia.stubs: jar entry name -> file. */
    private static void collectNewClasses(File root, File dir, Map<String, File> result) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
            if (f.isDirectory()) {
                if (!name.equals("de/dorrevia/stubs")) {
                    collectNewClasses(root, f, result);
                }
            } else if (name.endsWith(".class")) {
                result.put(name, f);
            }
        }
    }

    private static void copy(File served, File target, Map<String, ClassNode> additions,
            Map<String, File> newClasses, Set<String> merged) throws IOException {
        try (ZipFile in = new ZipFile(served);
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            Set<String> packages = new HashSet<>();
            Enumeration<? extends ZipEntry> entries = in.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.endsWith(".class")) {
                    packages.add(name.substring(0, name.lastIndexOf('/') + 1));
                    if (newClasses.containsKey(name)) {
                        throw new IllegalStateException(name + " is served: its members go into additions");
                    }
                }
            }
            entries = in.entries();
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
                    data = withRuntimeAssert(data);
                }
                out.putNextEntry(new ZipEntry(name));
                out.write(data);
                out.closeEntry();
            }
            for (Iterator<Map.Entry<String, File>> it = newClasses.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, File> added = it.next();
                String name = added.getKey();
                if (packages.contains(name.substring(0, name.lastIndexOf('/') + 1))) {
                    out.putNextEntry(new ZipEntry(name));
                    out.write(Files.readAllBytes(added.getValue().toPath()));
                    out.closeEntry();
                    it.remove();
                }
            }
        }
    }

    /**
     * GEF 3.2 calls org.eclipse.jface.util.Assert, which today's JFace no longer has; its methods
     * stand one for one in org.eclipse.core.runtime.Assert (visible to GEF through core.runtime).
     */
    private static byte[] withRuntimeAssert(byte[] data) {
        if (!new String(data, StandardCharsets.ISO_8859_1).contains(JFACE_ASSERT)) {
            return data;
        }
        ClassNode node = new ClassNode();
        new ClassReader(data).accept(node, 0);
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(JFACE_ASSERT)) {
                    ((MethodInsnNode) insn).owner = "org/eclipse/core/runtime/Assert";
                }
            }
        }
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }

    private static final String JFACE_ASSERT = "org/eclipse/jface/util/Assert";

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
        boolean beside = !add.superName.equals(target.name) && (add.access & Opcodes.ACC_INTERFACE) == 0;
        if (beside && ((target.access & Opcodes.ACC_FINAL) == 0 || !add.superName.equals(target.superName))) {
            throw new IllegalStateException(add.name + " must extend " + target.name
                    + " (only the additions to a final class extend its superclass)");
        }
        Set<String> renamed = new HashSet<>();
        List<MethodNode> added = new ArrayList<>();
        for (MethodNode m : add.methods) {
            if (m.name.equals("<clinit>")) {
                throw new IllegalStateException(add.name + ": static initializers are not merged (use constants)");
            }
            if (m.name.equals("<init>") && ((m.access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) == 0
                    || hasMethod(target, m.name, m.desc))) {
                // a constructor that only lets the additions compile, or one that X has (a default one)
                continue;
            }
            for (Iterator<MethodNode> it = target.methods.iterator(); it.hasNext();) {
                MethodNode t = it.next();
                if (t.name.equals(m.name) && t.desc.equals(m.desc)) {
                    if (beside) {
                        throw new IllegalStateException(add.name + ": " + m.name + m.desc + " is served");
                    }
                    if ((t.access & Opcodes.ACC_ABSTRACT) != 0) {
                        it.remove();
                    } else {
                        t.name = t.name + "$served";
                        t.access = (t.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PRIVATE;
                        renamed.add(m.name + m.desc);
                    }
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

    private static boolean hasMethod(ClassNode node, String name, String desc) {
        for (MethodNode m : node.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return true;
            }
        }
        return false;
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
