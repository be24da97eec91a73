/*
 * Declares the operations a storage backend offers the app. A client is given listeners and a
 * login, and its transfers take either plain path lists or the richer RecBean and SeafDirent
 * items; two of the overloads return a boolean result.
 */
package com.pelvarix.familycloud.backendinterface;

import com.pelvarix.familycloudseafile.RecBean;
import com.seafile.seadroid2.data.SeafDirent;

import java.util.ArrayList;
import java.util.List;

/**
 * A storage backend the app shares photos through: login, uploads, deletes and downloads.
 */
public interface IBackendClient {

	void addListener(IBackendListener lsn);

	void login(ILoginRequestInfo login_request_info);

	void uploadFilesToServer(ArrayList<String> fileToUploadList);

	boolean uploadFilesToServer(RecBean recBean);

	void deleteFiles(ArrayList<String> fileToDeleteList);

	List<SeafDirent> downloadFileListFromServer();

	void downloadFilesFromServer();

	boolean downloadFilesFromServer(List<SeafDirent> fileToDownloadList);
}
