package com.altatix.highlighter.source

import java.nio.file.Path

/**
 * Source-file descriptor: path, size and modification time.
 */
data class SourceStamp(val path: Path, val size: Long, val modified: Long)
