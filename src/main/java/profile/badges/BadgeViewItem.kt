package profile.badges

/** A badge as a profile shows it: its name, its icon's address and what it stands for. */
data class BadgeViewItem(val name: String, val svgUrl: String?, val description: String?)
