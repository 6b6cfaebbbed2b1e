package app.invite


/** Where the invitation screen's link stands: ready to copy or share, loading, or to fetch again. */
enum class InviteState { COPY, LOADING, RETRY }
