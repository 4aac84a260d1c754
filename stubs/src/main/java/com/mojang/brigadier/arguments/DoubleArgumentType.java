package com.mojang.brigadier.arguments; public class DoubleArgumentType {}
