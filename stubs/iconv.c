/* Stand-in for libiconv: an empty shared library, so that System.loadLibrary("iconv") finds one. */
