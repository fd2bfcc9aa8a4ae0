/*
 * File helpers built on the JDK: one creates a temp file, and one copies a stream into a file and
 * then closes the stream.
 */
package cn.com.tallera.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 在系统临时目录创建临时文件
     */
    public static File createTempFile(String prefix, String suffix) throws IOException {
        // The JDK requires a prefix of at least three characters, and a null suffix becomes
        // ".tmp".
        return File.createTempFile(prefix, suffix);
    }

    /**
     * 输入流写入文件（覆盖），并关闭输入流
     */
    public static void inputstreamToFile(InputStream inputStream, File file) throws IOException {
        // try-with-resources closes the passed stream even when the copy fails; REPLACE_EXISTING
        // overwrites any existing target.
        try (InputStream in = inputStream) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
