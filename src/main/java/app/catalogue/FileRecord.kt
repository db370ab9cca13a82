package app.catalogue

import java.nio.file.Path

/**
 * A jar's path, size, last modified time in milliseconds and package names.
 */
class FileRecord(
    val path: Path,
    val size: Long,
    val modified: Long,
    val names: List<String>,
)
