/*
 * Lists one directory of a repo and adds every entry to the given adapter. It then hands each
 * image file that has no local copy to the activity to download, and computes thumbnails for local
 * images of at most 1,000,000 bytes that still lack one. The repo id, repo name and path are
 * captured from the NavContext when the object is built. Later changes to that NavContext
 * therefore don't change what is listed, and the captured repo id and name are written back to it
 * after listing.
 */
package com.pelvarix.familycloud.butler.download;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.NavContext;
import com.seafile.seadroid2.SeafException;
import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.seafile.seadroid2.data.SeafDirent;
import com.pelvarix.familycloudseafile.seafileui.SeafItemAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecursionLoadDir implements Runnable{
    FamilyActivity mActivity=null;
	String objectID = null;
    DataManager dataManager;
    SeafItemAdapter tempadapter;
    NavContext navContext;
   public RecursionLoadDir(FamilyActivity activity,DataManager dataManager,
		   SeafItemAdapter adapter, NavContext nav,String objid) {
      this.mActivity = activity;
      this.dataManager=dataManager;
      tempadapter=adapter;
      navContext=nav;
      objectID=objid;
      // This is a snapshot taken at construction. run() lists this path even if the NavContext has
      // moved on since.
      myPath=nav.getDirPath();
      myRepoID=nav.getRepoID();
      myRepoName=nav.getRepoName();
   }
   String myPath;
   String myRepoID;
   String myRepoName;

   @Override
   public void run() {
	   try {
		// A SeafException from listing is caught, so nothing is added to the adapter.
		beginDownload(getDirList());
	} catch (SeafException e) {
		e.printStackTrace();
	}
   }
   private void beginDownload(List<SeafDirent> dirs) {
      if (dirs != null) {
         for (SeafDirent dir : dirs) 
        	 tempadapter.add(dir);

         // Writes the captured repo back so the NavContext matches the listing just added.
         navContext.setRepoID(myRepoID);
         navContext.setRepoName(myRepoName);
         scheduleThumbnailTask(myRepoName, myRepoID, myPath, dirs,navContext);
      }
   }

   private List<SeafDirent> getDirList() throws SeafException {
		return dataManager.getDirents(myRepoID, myPath,objectID);
   }

   private void scheduleThumbnailTask(String repoName, String repoID,
         String path, List<SeafDirent> dirents, NavContext nav) {
      ArrayList<SeafDirent> needThumb = new ArrayList<SeafDirent>();
      for (SeafDirent dirent : dirents) {
         // Only viewable images are handled here. Folders and all other files are skipped.
         if (dirent.isDir() || !Utils.isViewableImage(dirent.name))
            continue;

         String p = Utils.pathJoin(path, dirent.name);
         File file = mActivity.getDataManager().getLocalRepoFile(repoName, repoID, p);
         if (!file.exists()) {
            // Passes the directory path rather than the joined file path, and skips the thumbnail
            // check for this entry.
            mActivity.onFileSelected(repoName, repoID, path, dirent);
            continue;
         }

         // Large local images get no thumbnail. For example, a 2,000,000-byte file is skipped,
         // while a 900,000-byte one is checked.
         if (file.length() <= 1000000) {
            File f = DataManager.getThumbFile(dirent.id);
            if (!f.exists()) {
                needThumb.add(dirent);
            }
         }
      }

      // Thumbnails are calculated for the queued entries only.
      if (needThumb.size() != 0) {
         for (SeafDirent dirent : needThumb) {
            String pathTmp = Utils.pathJoin(path, dirent.name);
            mActivity.getDataManager().calculateThumbnail(repoName, repoID, pathTmp, dirent.id);
         }
      }
   }

}
