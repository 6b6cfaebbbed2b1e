package ext

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

/** The installed app's version code. */
fun getVersionCode(context: Context): Long =
    PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
