package com.brirotra.dondong.client.state;

/**
 * 收藏条目（所有模式通用）。
 * <ul>
 *   <li>{@code navMode} 所属导航模式</li>
 *   <li>{@code key} 条目键</li>
 *   <li>{@code name} 显示名</li>
 *   <li>{@code iconId} 图标物品 id</li>
 * </ul>
 */
public record FavoritesEntry(int navMode, String key, String name, String iconId) {}
