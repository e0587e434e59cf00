// Stand-in for Brigadier's Suggestions: the completion texts offered for a token.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> list) {}
