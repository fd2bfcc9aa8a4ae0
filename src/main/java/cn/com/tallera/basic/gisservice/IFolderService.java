/*
 * Declares listing, adding, deleting and updating folders, where each folder is named by a string
 * and carries an alias and a description.
 */
package cn.com.tallera.basic.gisservice;

import cn.com.tallera.common.model.kqgis.KqFolder;

import java.net.URI;
import java.util.List;

public interface IFolderService {

    List<KqFolder> get(URI... specialUri);

    boolean add(String name, String aliasName, String description, URI... specialUri);

    boolean delete(String name, URI... specialUri);

    boolean update(String name, String aliasName, String description, URI... specialUri);
}
