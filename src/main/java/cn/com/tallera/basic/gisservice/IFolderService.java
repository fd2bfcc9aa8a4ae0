package cn.com.tallera.basic.gisservice;

import cn.com.tallera.common.model.kqgis.KqFolder;

import java.net.URI;
import java.util.List;

public interface IFolderService {

    List<KqFolder> get(URI... kqIPURI);

    boolean add(String type, String name, String parent, URI... kqIPURI);

    boolean delete(String id, URI... kqIPURI);

    boolean update(String id, String name, String parent, URI... kqIPURI);
}
