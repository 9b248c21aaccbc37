/*
 * beforeTest runs snapshot after the first test's setup in a sandbox class loader. snapshot
 * records the static fields of each com.garnelio class that classNames finds, putting them into
 * fresh and dropped. Each later test in that same loader gets restore before its setup. A new
 * loader replaces the whole snapshot.
 */
package com.garnelio;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Robolectric with a new process for each test, as a device gives each start of the app. The app's
 * static state as it stood after the first start in this sandbox is kept, and put back before each
 * later test creates the Application again: plain values and the contents of static collections
 * are restored, singletons and held contexts dropped.
 */
public class AppTestRunner extends RobolectricTestRunner {

    /**
     * Values that restore puts back: copies for collections, maps and object arrays, and the value
     * itself otherwise.
     */
    private static final Map<Field, Object> fresh = new HashMap<>();
    private static final List<Field> dropped = new ArrayList<>();
    private static ClassLoader snapshotLoader;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        // Restoring before super.beforeTest lets the Application created there start from the
        // saved values, not from what the last test left.
        if (snapshotLoader == loader) {
            restore();
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
        if (snapshotLoader != loader) {
            snapshot(loader);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void restore() throws Exception {
        // Dropped fields are never final, because snapshot skips final fields before it reaches
        // the singleton check.
        for (Field field : dropped) {
            field.set(null, null);
        }
        for (Map.Entry<Field, Object> entry : fresh.entrySet()) {
            Field field = entry.getKey();
            Object value = field.get(null);
            // Final collections can't be reassigned, so their contents are swapped in place: a
            // list saved as a, b that a test grew to a, b, c gets a, b back.
            if (value instanceof Collection && entry.getValue() instanceof Collection) {
                ((Collection) value).clear();
                ((Collection) value).addAll((Collection) entry.getValue());
            } else if (value instanceof Map && entry.getValue() instanceof Map) {
                ((Map) value).clear();
                ((Map) value).putAll((Map) entry.getValue());
            } else if (!Modifier.isFinal(field.getModifiers())) {
                // Arrays are handed out as clones so a test can't alter the snapshot.
                Object saved = entry.getValue();
                field.set(null, saved instanceof Object[] ? ((Object[]) saved).clone() : saved);
            }
        }
    }

    private static void snapshot(ClassLoader loader) throws Exception {
        fresh.clear();
        dropped.clear();
        snapshotLoader = loader;
        for (String name : classNames()) {
            Class<?> type;
            try {
                // Initializing runs the class's static initializers in the sandbox; a class that
                // fails to load or initialize is skipped.
                type = Class.forName(name, true, loader);
            } catch (Throwable e) {
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                Class<?> fieldType = field.getType();
                if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Collection) {
                    fresh.put(field, new ArrayList<>((Collection<?>) value));
                } else if (value instanceof Map) {
                    fresh.put(field, new HashMap<>((Map<?, ?>) value));
                } else if (Modifier.isFinal(field.getModifiers())) {
                    continue;
                } else if (fieldType == type || android.content.Context.class.isAssignableFrom(fieldType)) {
                    dropped.add(field);
                } else if (fieldType.isArray() && fieldType.getComponentType() == type && value != null) {
                    fresh.put(field, java.lang.reflect.Array.newInstance(type, ((Object[]) value).length));
                } else if (fieldType.isArray() && value != null && !fieldType.getComponentType().isPrimitive()) {
                    fresh.put(field, ((Object[]) value).clone());
                } else {
                    fresh.put(field, value);
                }
            }
        }
    }

    private static synchronized List<String> classNames() throws Exception {
        Path root = new File(PhoneApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
        try (Stream<Path> files = Files.walk(root)) {
            // Paths are kept if under com/garnelio/ and ending in .class, then cut to binary
            // names: com/garnelio/upgrade/VersionManager.class becomes
            // com.garnelio.upgrade.VersionManager.
            return files.map(p -> root.relativize(p).toString())
                    .filter(p -> p.startsWith("com/garnelio/") && p.endsWith(".class"))
                    .map(p -> p.substring(0, p.length() - 6).replace('/', '.'))
                    .collect(Collectors.toList());
        }
    }
}
