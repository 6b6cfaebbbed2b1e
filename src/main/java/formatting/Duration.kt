package formatting

/** Seconds as m:ss (h:mm:ss from an hour). */
fun Int.toDisplayText(): String =
    if (this >= 3600) "%d:%02d:%02d".format(this / 3600, this / 60 % 60, this % 60) else "%d:%02d".format(this / 60, this % 60)
