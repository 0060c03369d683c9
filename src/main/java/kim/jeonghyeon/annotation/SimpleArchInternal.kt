package kim.jeonghyeon.annotation

/**
 * Marks the framework's own plumbing, not meant for apps.
 */
@RequiresOptIn
annotation class SimpleArchInternal
