/*
 * Lists the fully qualified class names contained in a jar file. getClassesPackage opens the jar,
 * keeps the entries that end in ".class" and turns their paths into dotted names; main prints that
 * list for one fixed path.
 */
package cn.jalrazo.plugin.spring.boot.starter.utile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassUtil {
    public static void main(String[] args) throws IOException {
        String s="/Volumes/开发/Web desktop/server/appTest/target/appTest-0.0.1-SNAPSHOT-jar-with-dependencies.jar";
        List<String> classesPackage = getClassesPackage(s);
        for (String s1 : classesPackage) {
            System.out.println(s1);
        }
    }

    public static List<String> getClassesPackage(String path) throws IOException {
        // The try-with-resources closes the jar even when reading fails; an IOException goes to
        // the caller.
        try (JarFile jarFile = new JarFile(path)) {
            //得到该jar文件下面的类实体
            Enumeration<JarEntry> entrys = jarFile.entries();
            List<String> classPackages = new ArrayList<>();
            JarEntry jarEntry = null;
            while (entrys.hasMoreElements()) {
                jarEntry = entrys.nextElement();
                //判断是不是class文件
                if (jarEntry.getName().length() > 6 && jarEntry.getName().substring(jarEntry.getName().length() - 6).equals(".class")) {
                    String classPackage = jarEntry.getName().replaceAll("/", ".");
                    // "com/foo/Bar$1.class" becomes "com.foo.Bar$1.class" and then
                    // "com.foo.Bar$1", so inner classes are listed too.
                    classPackage = classPackage.substring(0, classPackage.length() - 6);
                    classPackages.add(classPackage);
                }
            }
            return classPackages;
        }
    }
}
