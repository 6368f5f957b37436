package com.zalmetro.mycalendar;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ShareProvider extends ContentProvider {
    /**
     * Only files placed directly in one of the three scope folders produce a URI that file() later
     * accepts.
     */
    public static Uri uri(Context context, File file) { return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(context.getPackageName()+".files").appendPath(file.getParentFile().getName()).appendPath(file.getName()).build(); }
    /**
     * The canonical-parent check rejects names such as ".." and links that resolve outside the
     * scope folder. It also rejects anything that is not a regular file, and any IOException
     * becomes FileNotFoundException.
     */
    private File file(Uri uri) throws FileNotFoundException { if(uri.getPathSegments().size()!=2) throw new FileNotFoundException(); String scope=uri.getPathSegments().get(0); if(!scope.equals("shared")&&!scope.equals("updates")&&!scope.equals("app-updates")) throw new FileNotFoundException(); File base=new File(scope.equals("app-updates")?getContext().getFilesDir():getContext().getCacheDir(),scope), result=new File(base,uri.getLastPathSegment()); try { if(!result.getCanonicalFile().getParentFile().equals(base.getCanonicalFile())||!result.isFile())throw new FileNotFoundException(); return result; } catch(IOException e) { throw new FileNotFoundException(); } }
    /**
     * The type is chosen by extension alone, and unknown names default to CSV.
     */
    @Override public String getType(Uri uri) { String name=uri.getLastPathSegment(); if(name!=null&&name.endsWith(".pdf"))return "application/pdf"; if(name!=null&&name.endsWith(".apk"))return "application/vnd.android.package-archive"; return "text/csv"; }
    /**
     * Any mode other than "r" is refused.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException { if(!mode.equals("r"))throw new FileNotFoundException("Read only"); return ParcelFileDescriptor.open(file(uri),ParcelFileDescriptor.MODE_READ_ONLY); }
    @Override public boolean onCreate(){return true;}
    /**
     * The projection is ignored, and the single row always carries the display name and size that
     * share targets read.
     */
    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sort){try{File f=file(uri);MatrixCursor c=new MatrixCursor(new String[]{"_display_name","_size"});c.addRow(new Object[]{f.getName(),f.length()});return c;}catch(FileNotFoundException e){return null;}}
    /**
     * The provider is read-only, so insert, update and delete all throw.
     */
    @Override public Uri insert(Uri uri,ContentValues values){throw new UnsupportedOperationException();}
    @Override public int update(Uri uri,ContentValues values,String selection,String[] selectionArgs){throw new UnsupportedOperationException();}
    @Override public int delete(Uri uri,String selection,String[] selectionArgs){throw new UnsupportedOperationException();}
}
