/*
 * Tests the server's file operations under each Mode, plus one test of FileFeignClient.download.
 * The first test makes a directory tree, uploads a text file in two chunks, lists it, and reads it
 * back from the file under ROOT. The second builds its own FileFeignClient on a Feign client
 * registered with BASIC logging. It checks an error answer and a refused file name, then uses
 * reflection to confirm that every pooled connection is idle again.
 */
package cn.com.tallera.basic.gisservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.basic.gisservice.feign.FileFeign;
import cn.com.tallera.basic.gisservice.feignclient.FileFeignClient;
import cn.com.tallera.common.dto.DirectoryDto;
import cn.com.tallera.common.exception.KqException;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import feign.Client;
import feign.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.cloud.openfeign.FeignClientProperties;
import org.springframework.cloud.openfeign.loadbalancer.FeignBlockingLoadBalancerClient;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * J9 服务器文件：建目录、判断存在、分片上传后列目录可见、下载得到同样的字节
 */
class FileServiceTest {

    /** 替身的文件根目录（kqgis.file-root 未设）；两种模式共用，跨次运行保留，故名字每次不同 */
    static final File ROOT = new File(FileUtil.getTmpDir(), "kqgis-files");

    @ParameterizedTest
    @EnumSource(Mode.class)
    void directoriesAreMadeAndChunkedUploadsListedAndDownloaded(Mode mode) {
        IFileService files = mode.bean(IFileService.class);
        // One random name serves as the directory and, with .txt appended, as the file name, so
        // the listings below can find the file by name.
        String dir = "j9" + mode + IdUtil.fastSimpleUUID().substring(0, 8), name = dir + ".txt";

        // A null parent creates dir directly under the file root; the second call nests sub inside
        // it.
        assertThat(files.mkdirs(null, dir)).isTrue();
        assertThat(files.mkdirs(dir, "sub")).isTrue();
        assertThat(files.exist(dir + "/sub")).isTrue();
        assertThat(files.exist(dir + "/none")).isFalse();

        // 11 is the byte count of hello world and 6 is that of the first chunk, hello plus a
        // space. 2 matches the number of chunks, and the last argument is the zero-based chunk
        // index, so only chunk 1 completes the file.
        Map<String, Object> first = files.upload(dir, part(name, "hello "), "11", "6", name, "2", "0");
        assertThat(first).containsEntry("complete", false);
        Map<String, Object> last = files.upload(dir, part(name, "world"), "11", "6", name, "2", "1");
        assertThat(last).containsEntry("complete", true);
        String uploaded = (String) last.get("filePath");
        // filePath is relative to the file root, which is why the download below resolves it
        // against ROOT.
        assertThat(uploaded).isEqualTo(dir + "/" + name);

        assertThat(files.getdirs(dir, null, false).getDirectorys()).extracting(DirectoryDto::getName, DirectoryDto::getDirectory)
                .contains(tuple("sub", true));
        // With the txt filter, the entry for the joined file reports its 11 bytes.
        assertThat(files.getdirs(dir, "txt", true).getDirectorys())
                .extracting(DirectoryDto::getName, DirectoryDto::getSize).contains(tuple(name, 11L));
        assertThat(files.download(new File(ROOT, uploaded).getAbsolutePath())).hasContent("hello world");

        assertThatThrownBy(() -> files.mkdirs(dir, "sub")).isInstanceOf(KqException.class)
                .hasMessageContaining("文件夹已存在：" + dir + "/sub");
    }

    /**
     * FileFeignClient.download：非 200 -> 带状态码的 KqException；文件名主名短于三个字符被拒。
     * Feign 日志级别低于 headers（服务可设为 basic）时响应体不由日志读完，超过 8K 的由 download 关闭，连接回到池中
     */
    @Test
    void downloadRefusesErrorAnswersAndShortNames() {
        FeignClientProperties.FeignClientConfiguration basic = new FeignClientProperties.FeignClientConfiguration();
        basic.setLoggerLevel(Logger.Level.BASIC);
        // Puts the BASIC level into the shared FeignClientProperties bean of Mode.M under
        // j9-basic, the name handed to Mode.feignClient below; the entry stays in that bean
        // afterwards.
        Mode.M.bean(FeignClientProperties.class).getConfig().put("j9-basic", basic);
        FileFeignClient files = new FileFeignClient();
        // fileFeign is a private field, so it is set through reflection rather than by the
        // container.
        ReflectionTestUtils.setField(files, "fileFeign", Mode.feignClient(FileFeign.class, "gis-service", "j9-basic", "/kqgis", void.class));
        String dir = "j9r" + IdUtil.fastSimpleUUID().substring(0, 8);
        files.mkdirs(null, dir);
        // A single chunk of 10000 bytes, larger than the 8K named in the method comment.
        files.upload(dir, part("ab.txt", StrUtil.repeat('x', 10000)), "10000", "10000", "ab.txt", "1", "0");

        assertThatThrownBy(() -> files.download(dir + "/none.txt")).isInstanceOf(KqException.class)
                .extracting("code").isEqualTo(404);
        // The file exists, but its main name ab has only two characters and is refused.
        assertThatThrownBy(() -> files.download(dir + "/ab.txt")).isInstanceOf(KqException.class)
                .hasMessageContaining("文件名[ab]非法");
        // Reads the OkHttpClient from the private delegate field of the load-balancer client's
        // delegate to reach its connection pool.
        ConnectionPool pool = ((OkHttpClient) ReflectionTestUtils.getField(
                ((FeignBlockingLoadBalancerClient) Mode.M.bean(Client.class)).getDelegate(), "delegate")).connectionPool();
        // Equal counts mean that no unread response body still holds a connection.
        assertThat(pool.idleConnectionCount()).isEqualTo(pool.connectionCount());
    }

    private static MockMultipartFile part(String name, String text) {
        return new MockMultipartFile("file", name, null, text.getBytes(StandardCharsets.UTF_8));
    }
}
