#!/usr/bin/perl
# Puts framework attrs that aapt v1 could not know (newer than framework-res API 29, removed
# from library styleables by fix-aar-res.pl) back into the generated R.styleable arrays, with
# their real framework ids, so library code that reads e.g. R.styleable.ColorStateListItem_android_lStar
# finds the field and a valid index (arrays stay sorted by id, as obtainStyledAttributes needs).
# usage: patch-r.pl R.java REMOVED_LOG
use strict; use warnings;
my ($rjava, $log) = @ARGV;
# ids from android.R.attr (Robolectric's android-all): extend when fix-aar-res.pl strips more
my %FRAMEWORK_ATTR_ID = (lStar => 0x01010647);
open(my $fh, '<', $rjava) or die; local $/; my $src = <$fh>; close $fh;
open(my $lf, '<', $log) or exit 0; my %seen; my @todo = grep { !$seen{$_}++ } split /\n/, <$lf>; close $lf;
for my $entry (@todo) {
  my ($sty, $attr) = split ' ', $entry;
  my $id = $FRAMEWORK_ATTR_ID{$attr} // die "patch-r.pl: add the framework id of android:$attr\n";
  my $field = "${sty}_android_$attr";
  next if $src =~ /public static final int \Q$field\E =/;
  $src =~ /(public static final int\[\] \Q$sty\E = \{)([^}]*)(\};)/ or die "no styleable $sty\n";
  my @ids = map { hex } ($2 =~ /0x[0-9a-fA-F]+/g);
  my @sorted = sort { $a <=> $b } (@ids, $id);
  my ($k) = grep { $sorted[$_] == $id } 0..$#sorted;
  my $arr = join(', ', map { sprintf('0x%08x', $_) } @sorted);
  $src =~ s/(public static final int\[\] \Q$sty\E = \{)[^}]*(\};)/$1\n            $arr\n        $2\n        public static final int $field = $k;/;
  # shift the indices of the styleable's other fields (each follows a javadoc naming "{@link #S} array")
  $src =~ s{(\{\@link #\Q$sty\E\} array\.(?:(?!public static final).)*?public static final int \w+ = )(\d+);}{$1 . ($2 >= $k ? $2 + 1 : $2) . ';'}gse;
}
open($fh, '>', $rjava) or die; print $fh $src; close $fh;
