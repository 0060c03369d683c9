package kim.jeonghyeon.annotation

/**
 * Where a parameter travels: NONE in the JSON body, HEADER and QUERY under their key.
 */
enum class ApiParameterType {
    NONE,
    HEADER,
    QUERY,
}
