// Stand-in for the GIS server's (KQGIS, gis-service) server-file endpoints /folder/disk/*:
// directory listing, exists, mkdirs, chunk upload and download of real files under a root folder
// (property kqgis.file-root, default <tmp>/kqgis-files). Also does chunk assembly for the data-catalog upload.
package stubs.gisservice;

import static stubs.gisservice.GisParams.err;
import static stubs.gisservice.GisParams.fail;
import static stubs.gisservice.GisParams.ok;

import cn.com.tallera.common.dto.DirectoryDto;
import cn.com.tallera.common.model.KqGisServiceRespEntity;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class FileController {

    private final File root;

    public FileController(@Value("${kqgis.file-root:}") String rootPath) {
        root = StrUtil.isBlank(rootPath) ? new File(FileUtil.getTmpDir(), "kqgis-files") : new File(rootPath);
        FileUtil.mkdir(root);
    }

    File getRoot() {
        return root;
    }

    /** 相对根目录解析；根目录下的绝对路径也接受 */
    File resolve(String path) {
        if (StrUtil.isBlank(path)) {
            return root;
        }
        File f = new File(path);
        if (f.isAbsolute() && f.getAbsolutePath().startsWith(root.getAbsolutePath())) {
            return f;
        }
        return new File(root, StrUtil.removePrefix(path.replace('\\', '/'), "/"));
    }

    String relative(File f) {
        String r = root.getAbsoluteFile().toPath().relativize(f.getAbsoluteFile().toPath()).toString();
        return r.replace(File.separatorChar, '/');
    }

    @RequestMapping("/folder/disk/getDirectory")
    public KqGisServiceRespEntity<JSONObject> getDirectory(@RequestParam(required = false) String filePath,
                                                           @RequestParam(required = false) String includeSuffix,
                                                           @RequestParam(value = "fileOnly", defaultValue = "false") Boolean filterFile) {
        File dir = resolve(filePath);
        if (!dir.isDirectory()) {
            return err("目录不存在：" + filePath);
        }
        List<String> suffixes = StrUtil.isBlank(includeSuffix) ? null
                : StrUtil.split(includeSuffix.toLowerCase(), ',', true, true);
        File[] files = dir.listFiles();
        List<DirectoryDto> list = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File f : files) {
                if (f.getName().startsWith(".")) {
                    continue; // 分片临时目录
                }
                if (f.isDirectory() ? Boolean.TRUE.equals(filterFile)
                        : suffixes != null && !suffixes.contains(FileUtil.getSuffix(f).toLowerCase())) {
                    continue;
                }
                DirectoryDto d = new DirectoryDto();
                d.setName(f.getName());
                d.setPath(relative(f));
                d.setDirectory(f.isDirectory());
                d.setSize(f.isDirectory() ? 0L : f.length());
                d.setLastModified(f.lastModified());
                list.add(d);
            }
        }
        JSONObject result = new JSONObject();
        result.put("filePath", relative(dir));
        result.put("fileList", list);
        return ok(result);
    }

    @RequestMapping("/folder/disk/checkFilePath")
    public KqGisServiceRespEntity<Boolean> checkFilePath(@RequestParam String filePath) {
        return ok(StrUtil.isNotBlank(filePath) && resolve(filePath).exists());
    }

    @RequestMapping("/folder/disk/mkdirs")
    public KqGisServiceRespEntity<Boolean> mkdirs(@RequestParam(required = false) String filePath,
                                                  @RequestParam String folderName) {
        if (StrUtil.isBlank(folderName)) {
            return err("文件夹名不能为空");
        }
        File dir = new File(resolve(filePath), folderName);
        if (dir.exists()) {
            return err("文件夹已存在：" + relative(dir));
        }
        return ok(dir.mkdirs());
    }

    /** 分片上传到目录 filePath（空为根目录） */
    @RequestMapping("/folder/disk/uploadFile")
    public KqGisServiceRespEntity<Map<String, Object>> uploadFile(@RequestParam(required = false) String filePath,
                                                                  @RequestPart("file") MultipartFile file,
                                                                  @RequestParam(required = false) String origSize,
                                                                  @RequestParam(required = false) String chunkSize,
                                                                  @RequestParam String fileName,
                                                                  @RequestParam(required = false) String chunks,
                                                                  @RequestParam(required = false) String chunk) {
        try {
            return ok(saveChunk(resolve(filePath), file, origSize, fileName, chunks, chunk));
        } catch (GisParams.StubError e) {
            return err(e.getMessage());
        }
    }

    @RequestMapping("/folder/disk/downloadFile")
    public ResponseEntity<byte[]> downloadFile(@RequestParam("filePath") String filePath) throws IOException {
        File f = resolve(filePath);
        if (StrUtil.isBlank(filePath) || !f.isFile()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).contentType(MediaType.TEXT_PLAIN).body(
                    ("文件不存在：" + filePath).getBytes("UTF-8"));
        }
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + f.getName() + "\"")
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(Files.readAllBytes(f.toPath()));
    }

    /**
     * 保存一个分片到 dir/.fileName.parts/chunk；分片齐了按序号拼成 dir/fileName。
     * chunks 为空视为整文件一次上传。
     */
    synchronized Map<String, Object> saveChunk(File dir, MultipartFile file, String origSize, String fileName,
                                               String chunks, String chunk) {
        if (file == null || StrUtil.isBlank(fileName)) {
            throw fail("上传文件或文件名为空");
        }
        int total = GisParams.toInt(StrUtil.emptyToNull(chunks), 1);
        int index = GisParams.toInt(StrUtil.emptyToNull(chunk), 0);
        File target = new File(dir, fileName);
        File partDir = new File(dir, "." + fileName + ".parts");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("fileName", fileName);
        result.put("filePath", relative(target));
        result.put("chunk", index);
        result.put("chunks", total);
        try {
            FileUtil.mkdir(partDir);
            FileUtil.writeBytes(file.getBytes(), new File(partDir, String.valueOf(index)));
            File[] parts = partDir.listFiles();
            boolean complete = parts != null && parts.length >= total;
            result.put("complete", complete);
            if (!complete) {
                return result;
            }
            Arrays.sort(parts, Comparator.comparingInt(p -> Integer.parseInt(p.getName())));
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                for (File p : parts) {
                    Files.copy(p.toPath(), out);
                }
            }
            FileUtil.del(partDir);
            if (StrUtil.isNumeric(origSize) && Long.parseLong(origSize) != target.length()) {
                long size = target.length();
                FileUtil.del(target);
                throw fail("文件大小不符：应为{}，实际{}", origSize, size);
            }
            result.put("size", target.length());
            return result;
        } catch (IOException e) {
            throw fail("保存文件失败：{}", e.getMessage());
        }
    }
}
