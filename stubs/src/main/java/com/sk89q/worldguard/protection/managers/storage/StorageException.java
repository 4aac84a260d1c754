// Stand-in for WorldGuard's StorageException: region data couldn't be saved.
package com.sk89q.worldguard.protection.managers.storage;

public class StorageException extends Exception {
    public StorageException(String message, Throwable cause) { super(message, cause); }
}
