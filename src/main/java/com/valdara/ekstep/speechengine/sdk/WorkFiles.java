/*
 * Maps a work directory to the lesson file, its per-line files and a temp directory, creating
 * directories whenever they are looked up, and deletes directory trees.
 */
package com.valdara.ekstep.speechengine.sdk;

import java.io.File;

class WorkFiles {

    private static final String TAG = WorkFiles.class.getName();

    static File getLineFile(String workDirPath, int lineIndex) {
        return (new File(getLessonFile(workDirPath).getAbsolutePath() + "." + lineIndex));
    }

    static File getLessonFile(String workDirPath) {
        return (new File(getBaseDir(workDirPath), "l2svnlmxt1d"));
    }

    static File getTempDir(String workDirPath) {
        File tempDir = new File(workDirPath, "tbelm1padmi6r");
        tempDir.mkdirs();
        return (tempDir);
    }

    static File getBaseDir(String workDirPath) {
        File baseDir = new File(workDirPath, "lmsqn4dhiar");
        baseDir.mkdirs();
        return (baseDir);
    }

    static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        // Each entry is renamed to a name with a timestamp suffix before deletion, which frees the
        // original path first.
        File deletingFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
        file.renameTo(deletingFile);
        deletingFile.delete();
    }
}
