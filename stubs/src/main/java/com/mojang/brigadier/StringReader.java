package com.mojang.brigadier; public class StringReader {}
