package com.ixmezo.rtu5024.csv

/** A CSV that cannot be imported; [line] is the 1-based line at fault, null for the whole file. */
class CsvImportException(val line: Int? = null) :
    Exception(if (line == null) "Invalid CSV" else "Invalid CSV at line $line")
