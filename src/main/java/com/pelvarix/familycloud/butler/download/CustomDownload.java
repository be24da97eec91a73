/*
 * For the current group, finds the repo whose name equals the given path and points both the
 * shared root NavContext and the activity's NavContext at that repo's group directory. It then
 * lists the directory's entries. autoDownLoadItem runs these steps in order: fetch repos, match by
 * name, list entries, rebuild the shared video list, then handle each entry. Entries with no local
 * copy are handed to the activity to download. Entries already on disk are registered as cached
 * files, and the activity is told they are downloaded. The StatusManager singleton supplies the
 * group id, the stored root NavContext and the shared file list.
 */
package com.pelvarix.familycloud.butler.download;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.NavContext;
import com.seafile.seadroid2.SeafException;
import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.seafile.seadroid2.data.SeafDirent;
import com.seafile.seadroid2.data.SeafRepo;
import com.pelvarix.familycloudseafile.seafileui.SeafItemAdapter;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.Video;
import com.pelvarix.plugin.SharedPreferencesPlugin;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomDownload implements Runnable{
	public static final String BROADCAST_ACTION = "com.pelvarix.familycloudseafile.TX_BROADCAST";
	private final static String DEBUG_TAG="kyu debug:CustomDownload";
    FamilyActivity mActivity=null;
    String dirPath=null;
    DataManager dataManager;
    SeafItemAdapter tempadapter;
    NavContext navContext;
   /**
    * dataManager and dirPath are set only when dataManager is non-null. Otherwise dirPath stays
    * null, and autoDownLoadItem only restores the repo id.
    */
   public CustomDownload(FamilyActivity activity,DataManager dataManager,String path) {
      this.mActivity = activity;
      if(dataManager !=null){
    	  this.dataManager=dataManager;
    	  this.dirPath=path;
      }
   }
   String myPath;


   @Override
   public void run() {
	   try {
		// Any exception ends the run with a printed stack trace, so the thread exits without
		// rethrowing.
		autoDownLoadItem();
	} catch (Exception e) {
		e.printStackTrace();
	}
   }
   public  void autoDownLoadItem() {
	      Log.v(DEBUG_TAG, "autoDownLoadItem, thread="+this);
	      // For example, group id "42" gives "/42". That becomes the directory set on the matched
	      // repo.
	      String group_dir="/"+StatusManager.getInstance().getGroupId();
	      // A null or empty group id returns before any NavContext or list is touched.
	      if(StringUtils.isEmpty(StatusManager.getInstance().getGroupId())){
	    	  return ;
	      }
	      if(StringUtils.isEmpty(dirPath)){
			  mActivity.getNavContext().restoreRepoID();
	      }else{
	      NavContext rootNav = null;
	      if(StatusManager.getInstance().getRootNavContext()!=null){
	    	  rootNav=	StatusManager.getInstance().getRootNavContext();
	    	  }
	      List<SeafRepo>	rs = null;
	      try {
			rs = dataManager.getRepos();
		} catch (SeafException e2) {
			e2.printStackTrace();
		}
	      if(rs!=null){
	    	  boolean findDirFlag=false;
	    	  if(rootNav==null){	 
	    		  mActivity.getNavContext().restoreRepoID();
		  		  rootNav=new NavContext();	   
	    	  }
	    	  int allCount=rs.size();
			  for(int i=0;i<allCount;i++){
				  SeafRepo repo = rs.get(i);
				  // StringUtils.equals is null-safe and case-sensitive. Because of the break
				  // below, the first repo with exactly this name wins.
				  if(!StringUtils.equals(dirPath, repo.getName())){
					  continue;
				  }else{
					  rootNav.setRepoID(repo.id);
					  rootNav.setRepoName(repo.getName());
					  rootNav.setDir(group_dir, repo.root);
					  if(StatusManager.getInstance().getRootNavContext()==null){
						  StatusManager.getInstance().setRootNavContext(rootNav);
					  }
					  findDirFlag=true;
					  // The activity's NavContext mirrors the root NavContext, so both point at
					  // the same repo and directory.
					  mActivity.getNavContext().setRepoID(repo.id);
					  mActivity.getNavContext().setRepoName(repo.getName());
					  mActivity.getNavContext().setDir(group_dir, repo.root);
					  break;
					  }
			  	}
			  // With no match, the shared file list is cleared and unset, and nothing is listed.
			  if(!findDirFlag){
				  mActivity.getNavContext().restoreRepoID();
				  StatusManager.getInstance().getFilelist().clear();
				  StatusManager.getInstance().setFilelist(null);
				  return;
			  }
		  }else{
				 // rs is null when getRepos threw, because the exception was caught above. The run
				 // ends after restoring the repo id.
				 mActivity.getNavContext().restoreRepoID();
				 return;
		  }

	      List<SeafDirent> dirFileList=null;
		try {
			// If listing fails, dirFileList stays null. The video list is still rebuilt, but no
			// entries are handled.
			dirFileList = dataManager.getDirents(rootNav.getRepoID(),rootNav.getDirPath(),rootNav.getRepoID());
		} catch (SeafException e1) {
			e1.printStackTrace();
		}
	      prepareVideoDate(rootNav.getDirPath());;
	      if (dirFileList != null)
	            scheduleThumbnailTask(rootNav.getRepoName(), rootNav.getRepoID(), rootNav.getDirPath(), dirFileList,rootNav);
	      }

	      return;
   }
   
   /*
    * checks whether the file name looks like a duplicated image, e.g. "name (1).jpg"
    */
   private boolean isDuplicatedImage(String filename)
   {
    boolean isDuplicated = false;
    int index1 = filename.lastIndexOf(" (");
    
    if (index1 >= 0)
    {
        int index2 = filename.indexOf(").", index1);
        
        if (index2 >= 0)
        {
            Log.v(DEBUG_TAG, "CustomDownload.java: filename="+filename+", index1="+index1);
            
            String str;
            int num;
            
            try
            {
                str = filename.substring(index1+2,index2);
                num = Integer.valueOf(str);
                
                Log.v(DEBUG_TAG, "CustomDownload.java: str="+str+", num="+num);
                isDuplicated = true;
            }
            catch(Exception e)
            {
                
            }
            
        }
    }
    
     return isDuplicated;
}

   private void scheduleThumbnailTask(String repoName, String repoID,
         String path, List<SeafDirent> dirents, NavContext nav) {
      ArrayList<SeafDirent> needThumb = new ArrayList<SeafDirent>();
      for (SeafDirent dirent : dirents) {
         
 // Folders and names like "x (1).jpg" are skipped. Non-image entries are only logged and still go
 // through the steps below.
 if (dirent.isDir() || isDuplicatedImage(dirent.name))	// media store may save duplication 
              continue;
 	   if (!Utils.isViewableImage(dirent.name))
	          Log.d("scheduleThumbnailTask","there is a video");
 	               
         String p = Utils.pathJoin(path, dirent.name);
         File file = mActivity.getDataManager().getLocalRepoFile(repoName, repoID, p);
         if (!file.exists()) {
        	 String s;
             // Avoids a doubled slash. For example, "/42/" plus "a.jpg" gives "/42/a.jpg", and
             // "/42" gives the same.
             if (path.endsWith("/"))
                 s = path + dirent.name ;
               else
                 s = path + "/" + dirent.name;
            
            // An entry with no local copy is handed to the activity and skips the caching step
            // below.
            mActivity.onFileSelected(repoName, repoID, s, dirent);
            continue;
         }

        File f = DataManager.getThumbFile(dirent.id);         
             if (!f.exists()) {
                 needThumb.add(dirent);  
             }
             String dir = nav.getDirPath();
     		String repPath=Utils.pathJoin(dir, dirent.name);
     		// On a true result the activity is told the file is downloaded, using the NavContext's
     		// repo and directory path.
     		if(mActivity.getDataManager().addCachedFileWithoutDelOld(
     				nav.getRepoName(), 
     				nav.getRepoID(), repPath, dirent.id, file))
            {
            	Log.v(DEBUG_TAG, "addCachedFileWithoutDelOld finished");
            	this.onFileDownloaded(nav.getRepoID(), repPath, dirent.id);
            }
      }

      if (needThumb.size() != 0) {
         for (SeafDirent dirent : dirents) {
            String pathTmp = Utils.pathJoin(path, dirent.name);
            mActivity.getDataManager().calculateThumbnail(repoName, repoID, pathTmp, dirent.id);
         }
      }
   }
/**
    * Get Videos data
    */
public void prepareVideoDate(String path){
	   // For example, path "/42" gives accountDir + "/familycloud/42".
	   String fullpath=mActivity.getDataManager().getAccountDir()+"/familycloud"+path;
	   File outputFile = new File(fullpath);
       //获取该目录下面所有的.mp4和.3gp文件
       File[] f_files = outputFile.listFiles(new FileFilter() {
           @Override
           public boolean accept(File pathname) {
               if ((pathname.getName().endsWith(".mp4") || pathname.getName().endsWith(".3gp"))) {
                   return true;
               }
               return false;
           }

       });
       // A second source: videos in the videoThumb folder under the external root directory are
       // listed too.
       String thumbPath=DataManager.getExternalRootDirectory()+"/videoThumb/";
	   File outputFile2 = new File(thumbPath);
	   //获取该目录下面所有的.mp4和.3gp文件
	   File[] f_files2 = outputFile2.listFiles(new FileFilter() {
	       @Override
	       public boolean accept(File pathname) {
	           if ((pathname.getName().endsWith(".mp4") || pathname.getName().endsWith(".3gp"))) {
	               return true;
	           }
	           return false;
	       }

	   });
       //把.mp4和.3gp文件路径添加到File链表中
       List<File> filelist = new ArrayList<File>();
       if(f_files!=null){
    	   filelist.addAll(Arrays.asList(f_files));
       }
       if(f_files2!=null){
    	   filelist.addAll(Arrays.asList(f_files2));
       }
      //遍历File链表，生成Video对象，并添加到Video链表中
       List<Video> videoList = new ArrayList<Video>();
       Video video;
       for (File file : filelist) {
           //视频的id号
           int id = 0;
           //视频文件名
           String title = file.getName();
           //作者
           String artist = "";
           //视频显示名称
           String displayName = file.getName();
           //视频的MIME类型
           String mimeType = "video";
           //视频文件的绝对路径
           String videoFilePath = file.getAbsolutePath();
           //视频的总播放时长
           long duration = 0;
           //视频文件的大小，长度
           long size = 0;
           // Takes the file's base name without its extension and adds ".jpg" under fullpath. For
           // example, ".../videoThumb/clip.mp4" gives fullpath + "/clip.jpg". The suffix filter
           // guarantees there is a dot.
           String album=fullpath+ videoFilePath.substring( videoFilePath.lastIndexOf("/"),videoFilePath.lastIndexOf("."))+".jpg";
           video = new Video(id, title, album, artist, displayName, mimeType, videoFilePath, size, duration);
           video.setDate(0);
           videoList.add(video);
           }
           
       JSONArray jr=new JSONArray();
       for (Video videoItem : videoList) {
            JSONObject j = new JSONObject();
            try {
            	String name=videoItem.getDisplayName();
            	// Drops the text from the first underscore up to the second, e.g. "a_b_c.mp4"
            	// gives "a_c.mp4". A name with fewer than two underscores is kept as it is.
            	if(name.indexOf("_", name.indexOf("_")+1)>=0)
            		name=name.substring(0, name.indexOf("_"))+name.substring(name.indexOf("_", name.indexOf("_")+1), name.length());
                j.put("_id", videoItem.getId());
                j.put("filename",name);
                j.put("fullpath", videoItem.getAlbum());//thumb path
                j.put("thumb", videoItem.getAlbum());
                j.put("video", videoItem.getPath());
                j.put("date",0);
                j.put("rotation_angle",0);
                j.put("status", 0);
                j.put("owner", "");
                makeGif(videoItem.getPath(),videoItem.getAlbum()+".gif");
                } catch (JSONException e) {
                   e.printStackTrace();
                }
            jr.put(j);
           }
       // The whole list is replaced on each call, and an empty one is stored as "[]". The
       // JavaScript call lets the page reload the new list.
       SharedPreferencesPlugin.shareVideojson = jr;
		SharedPreferences settings = mActivity.getSharedPreferences("shareVideo", 0);
		SharedPreferences.Editor e = settings.edit();
		e.putString("shareVideo", jr.toString());
		e.commit();
		   String javascript = "javascript:refreshShareVideo()";
		   mActivity.sendJavascript(javascript);
   }
public void makeGif(String path,String target){
	
}
	/**
	 * An existing file is left untouched. Otherwise the bitmap is written as a JPEG at quality 90.
	 */
	public void saveBitmap(String filename,Bitmap mBitmap) 
	{
		File f = new File(filename);
		if(f.exists()){
			return;
		}
		try {
			FileOutputStream out= new FileOutputStream(f); 
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			} catch (FileNotFoundException e) {
			e.printStackTrace();
			} catch (IOException e) {
			e.printStackTrace();
			}
	}

   /**
    * Only logs and forwards to the activity with the same arguments.
    */
   private void onFileDownloaded(String repoID, String path,
         String blockID) {
      Log.v(DEBUG_TAG, "CustomDownload onFileDownloaded");
      mActivity.onFileDownloaded(repoID, path, blockID);
   }
}
