/*
 * Theme choice: follow the system setting, or force light or dark.
 */
package cz.torrezo.weather

enum class Theme { SYSTEM, LIGHT, DARK }
