package processing

/**
 * The part of a post shown while its pictures or video are still being processed: it shows a
 * notice alone, and holds nothing of its own.
 */
class ProcessingState
