/*
 * Adds two folders under each Mode, changes the alias of one and deletes the other. It then checks
 * the listing and confirms that deleting a missing folder fails.
 */
package cn.com.tallera.basic.gisservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.tallera.basic.Mode;
import cn.com.tallera.common.exception.KqException;
import cn.com.tallera.common.model.kqgis.KqFolder;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * J10 服务目录：新增、修改、删除后列表随之变化
 */
class FolderServiceTest {

    @ParameterizedTest
    @EnumSource(Mode.class)
    void foldersAreAddedUpdatedAndDeleted(Mode mode) {
        IFolderService folders = mode.bean(IFolderService.class);
        String a = "j10a" + mode, b = "j10b" + mode;

        assertThat(folders.add(a, "目录A", "first")).isTrue();
        assertThat(folders.add(b, "目录B", "second")).isTrue();
        assertThat(folders.update(b, "目录B2", "changed")).isTrue();
        assertThat(folders.delete(a)).isTrue();

        assertThat(folders.get()).extracting(KqFolder::getName).contains(b).doesNotContain(a);
        // The update replaced the alias of b with 目录B2 while b kept its name.
        assertThat(folders.get()).filteredOn(f -> b.equals(f.getName())).extracting(KqFolder::getAliasname)
                .containsExactly("目录B2");
        // a is already deleted, so the second delete throws a KqException naming a.
        assertThatThrownBy(() -> folders.delete(a)).isInstanceOf(KqException.class).hasMessageContaining(a);
    }
}
