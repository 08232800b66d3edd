package com.garsavex.services.download;

/**
 * What the download service is asked to do. The names go out as the mode query parameter of the
 * guide download, so they must stay as they are.
 */
public enum Mode {
	cancel,
	download,
	download_all,
	update,
	upgrade,
	download_map,
	download_photo,
	download_node_index_db,
	delete_guide,
	delete_map,
	delete_photos,
	delete_node_index_db;
}
