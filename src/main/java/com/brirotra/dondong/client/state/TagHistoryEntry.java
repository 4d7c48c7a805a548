package com.brirotra.dondong.client.state;

/**
 * 标签历史条目。
 * <ul>
 *   <li>{@code navMode} 所属导航模式</li>
 *   <li>{@code key} 去重键</li>
 *   <li>{@code name} 显示名</li>
 *   <li>{@code iconId} 物品 id（显示时解析图标）</li>
 * </ul>
 */
public record TagHistoryEntry(int navMode, String key, String name, String iconId) {}
