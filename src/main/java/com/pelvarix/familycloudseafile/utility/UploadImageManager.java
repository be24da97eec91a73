package com.pelvarix.familycloudseafile.utility;

// the upload manager StatusManager keeps a place for; uploads run in SeafileClientUploadThread
public class UploadImageManager {
}
