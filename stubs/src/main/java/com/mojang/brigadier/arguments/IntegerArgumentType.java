package com.mojang.brigadier.arguments; public class IntegerArgumentType {}
