package profile.badges

/** Hears a profile's badges: one of them tapped. */
interface BadgesListener {
    fun onBadgeClicked(badgesSectionWidgetVM: ProfileBadgesViewModel, badge: BadgeViewItem)
}
