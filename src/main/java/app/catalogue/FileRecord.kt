package app.catalogue

import java.nio.file.Path

/**
 * Start and end are stored as given, without any range check.
 */
class FileRecord(
    val path: Path,
    val start: Long,
    val end: Long,
    val names: List<String>,
)
