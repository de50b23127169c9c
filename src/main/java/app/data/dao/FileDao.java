/*
 * Room builds the implementation: insert returns the new row id, and update and delete match rows
 * by primary key. findByPath returns null when no row has that path. findByStatus returns an empty
 * list when nothing matches, newest createdAt first.
 */
package app.data.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import app.data.entity.FileEntity;

/**
 * Blocking calls: callers run them off the main thread.
 */
@Dao
public interface FileDao {
    @Insert
    long insert(FileEntity fileEntity);

    @Update
    void update(FileEntity fileEntity);

    @Delete
    void delete(FileEntity... fileEntities);

    @Query("SELECT * FROM files WHERE filePath = :filePath LIMIT 1")
    FileEntity findByPath(String filePath);

    @Query("SELECT * FROM files WHERE status = :status AND location = :location ORDER BY createdAt DESC")
    List<FileEntity> findByStatus(int status, int location);
}
